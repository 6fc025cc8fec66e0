/*
 * Immutable record pairing an interface and bridge name with running state, PortMode and comment.
 */
package com.obtelin.setup

data class PortInfo(
    val iface: String,
    val bridge: String,
    val running: Boolean,
    val mode: PortMode,
    val comment: String
)
