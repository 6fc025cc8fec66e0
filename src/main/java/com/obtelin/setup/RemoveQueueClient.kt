package com.obtelin.setup

// RemoveQueueClient.kt — supprime le client dédié associé à la queue.
internal suspend fun removeQueueClient(engine: SetupEngine, q: QueueRow): String =
    engine.removeDedicatedClient(q.name)
