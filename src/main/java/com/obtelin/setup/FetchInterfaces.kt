/*
 * Reads the /interface table as rows of field maps, empty on failure.
 */
package com.obtelin.setup

suspend fun fetchInterfaces(engine: SetupEngine): List<Map<String,String>> = engine.client.listTable("/interface").getOrElse { emptyList() }
