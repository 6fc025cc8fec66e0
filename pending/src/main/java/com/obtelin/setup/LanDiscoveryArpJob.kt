package com.obtelin.setup

/** システムの ARP テーブル。 */
private suspend fun arpJob(): List<Pair<String, String>> =
    LanDiscovery.arpTable()
