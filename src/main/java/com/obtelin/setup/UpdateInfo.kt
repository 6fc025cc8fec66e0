/*
 * Update metadata: version, changelog, download URL, size, SHA-256 hash; minSupported and
 * publishedAt default empty.
 */
package com.obtelin.setup

data class UpdateInfo(
    val version: String, val changelog: String, val url: String,
    val size: Long, val sha256: String, val minSupported: String = "", val publishedAt: String = ""
)
