/*
 * Immutable value pairing a restore point's name and size with its creation text.
 */
package com.obtelin.setup

data class RestorePoint(val name: String, val size: Long, val created: String)
