/*
 * Groups a titled list of NetRow entries under a kind string.
 */
package com.obtelin.setup

data class NetSection(
    val title: String,
    val kind: String,
    val rows: List<NetRow>,
)
