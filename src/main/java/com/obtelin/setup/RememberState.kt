/*
 * Immutable value of enabled flag, lifetime text, macCookie flag and profiles.
 */
package com.obtelin.setup

data class RememberState(
    val enabled: Boolean,
    val lifetime: String,
    val macCookie: Boolean,
    val profiles: List<String>,
)
