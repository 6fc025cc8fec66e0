package com.obtelin.setup

/** A node of the topology layout. */
data class TNode(
    val id: String,
    val kind: NodeKind,
    val label: String,
    val sub: String,
    val device: LanDevice?,                // linked device, if any
    val port: String,
    val slot: Float,                       // horizontal slot on its row
    val row: Int,
    val clients: List<LanDevice> = emptyList(),
)
