/*
 * Holds one immutable reading of a router's status, including ticket counts per user state.
 */
package com.obtelin.setup

/**
 * Every field has a default, so callers name only the values they know.
 */
data class RouterSnapshot(
    val identity: String = "",
    val board: String = "",
    val version: String = "",
    val uptime: String = "",
    val cpu: Int = 0,
    val memUsedMb: Long = 0,
    val memTotalMb: Long = 0,
    val wan: String? = null,
    val users: Int = 0,
    val tickets: Map<UserState, Int> = emptyMap(),
    val leases: Int = 0,
    val temperature: String? = null,
    val voltage: String? = null,
    val remote: Boolean = false,
    val hotspot: Boolean = false,
)
