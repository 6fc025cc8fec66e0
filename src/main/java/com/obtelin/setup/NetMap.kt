package com.obtelin.setup

/** Whole network map. */
data class NetMap(val sections: List<NetSection>, val warnings: List<String>, val fixable: Int)
