/*
 * Record pairing a server's identifying strings with its client count and disabled flag.
 */
package com.obtelin.setup

data class LiveServer(
    val name: String,
    val iface: String,
    val profile: String,
    val dir: String,
    val clients: Int,
    val disabled: Boolean,
)
