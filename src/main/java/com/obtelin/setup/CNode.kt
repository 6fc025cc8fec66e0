/*
 * Holds one node's kind, geometry and texts; device defaults to null and clients to empty, so
 * nodes without devices need not pass them.
 */
package com.obtelin.setup

data class CNode(
    val id: String,
    val kind: CKind,
    val x: Float,
    val y: Float,
    val w: Float,
    val h: Float,
    val label: String,
    val sub: String,
    val port: String,
    val device: LanDevice? = null,
    val clients: List<LanDevice> = emptyList(),
)
