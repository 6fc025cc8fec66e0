/*
 * Reads the /ip/arp table as rows of field maps, empty on failure.
 */
package com.obtelin.setup

suspend fun fetchArpTable(engine: SetupEngine): List<Map<String,String>> = engine.client.listTable("/ip/arp").getOrElse { emptyList() }
