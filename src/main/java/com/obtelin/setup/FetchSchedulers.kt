/*
 * Reads the /system/scheduler table as field-map rows, empty on failure.
 */
package com.obtelin.setup

suspend fun fetchSchedulers(engine: SetupEngine): List<Map<String,String>> = engine.client.listTable("/system/scheduler").getOrElse { emptyList() }
