package com.obtelin.setup

/** Instantané de l'état vivant du réseau, à l'instant [at]. */
data class TopoLive(
    val ports: Map<String, PortStat>,
    val present: Set<String>,          // MAC vivantes (table ARP)
    val queues: Map<String, EqQueue>,
    val temporary: Map<String, String>,
    val at: Long,
)
