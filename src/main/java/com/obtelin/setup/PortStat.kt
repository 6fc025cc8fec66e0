/*
 * Immutable snapshot of one interface: name, type, running flag, rx/tx counters and comment.
 */
package com.obtelin.setup

data class PortStat(
    val name: String,
    val type: String,
    val running: Boolean,
    val rx: Long,
    val tx: Long,
    val comment: String
)
