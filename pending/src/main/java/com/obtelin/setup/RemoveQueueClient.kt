package com.obtelin.setup

// RemoveQueueClient.kt — supprime le client dédié associé à la queue.
private suspend fun removeQueueClient(engine: SetupEngine, q: QueueRow): String =
    removeDedicatedClient(engine, q.name)
