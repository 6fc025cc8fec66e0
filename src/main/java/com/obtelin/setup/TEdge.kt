package com.obtelin.setup

// Une liaison du flux de trafic : d'un nœud vers un autre, et par quel port.
data class TEdge(val from: String, val to: String, val access: DeviceAccess?, val port: String)
