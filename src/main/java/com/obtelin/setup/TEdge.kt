package com.obtelin.setup

// 1 koneksi di traffic flow: dari node ke node lain lewat port mana.
data class TEdge(val from: String, val to: String, val access: DeviceAccess?, val port: String)
