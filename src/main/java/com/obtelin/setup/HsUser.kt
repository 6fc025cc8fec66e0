package com.obtelin.setup

/** A hotspot user. */
data class HsUser(
    val id: String,
    val name: String,
    val password: String,
    val profile: String,
    val comment: String,
    val uptime: String,
    val bytes: Long,
    val disabled: Boolean,
    val state: UserState,
    val expires: String?,   // null if n/a
)
