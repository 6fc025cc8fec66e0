/*
 * Runs RouterAutoSetup.audit on the engine's client and returns its Audit as the result of this
 * suspend function.
 */
package com.obtelin.setup

internal class ConnectAuditTask(
    private val engine: SetupEngine,
) : suspend (kotlinx.coroutines.CoroutineScope) -> com.obtelin.ticket.data.setup.RouterAutoSetup.Audit {
    override suspend operator fun invoke(scope: kotlinx.coroutines.CoroutineScope): com.obtelin.ticket.data.setup.RouterAutoSetup.Audit =
        com.obtelin.ticket.data.setup.RouterAutoSetup.audit(engine.client)
}
