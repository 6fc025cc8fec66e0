/*
 * Loads equipment queues by key; any thrown exception yields an empty map.
 */
package com.obtelin.setup

suspend fun fetchEqQueues(engine: SetupEngine): Map<String, EqQueue> =
    runCatching { equipmentQueues(engine) }.getOrElse { emptyMap() }
