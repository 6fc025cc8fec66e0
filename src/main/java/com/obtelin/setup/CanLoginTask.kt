/*
 * Tests a username and password by connecting the given client with a copy of the router config
 * that carries them. It then reads the system identity table, and the success of that read is the
 * result.
 */
package com.obtelin.setup

internal class CanLoginTask(
    private val probe: com.obtelin.ticket.data.routeros.RouterOsClient,
    private val cfg: com.obtelin.ticket.domain.model.RouterConfig,
    private val user: String,
    private val password: String,
) : suspend (kotlinx.coroutines.CoroutineScope) -> Boolean {
    override suspend operator fun invoke(scope: kotlinx.coroutines.CoroutineScope): Boolean {
            probe.connect(cfg.copy(username = user, password = password))
            return probe.listTable("/system/identity").isSuccess
        }
}
