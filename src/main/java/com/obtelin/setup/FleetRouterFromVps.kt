/*
 * Converts a VPS router entry into a fleet router, looking up its port redirections while holding
 * a permit from the shared semaphore, so concurrent callers sharing one gate run at most as many
 * lookups as it has permits.
 */
package com.obtelin.setup

import com.obtelin.ticket.data.cloud.VpsRedirectionsResponse
import com.obtelin.ticket.data.cloud.VpsRouter
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/** Builds a [FleetRouter] from a VPS listing entry, probing redirections for its reachable ports. */
internal suspend fun FleetService.fleetRouterFrom(gate: Semaphore, r: VpsRouter): FleetRouter = gate.withPermit {
    // A failed redirection lookup yields null, leaving the host empty and every port 0.
    val redirect = call { vps.getRedirections(r.id.toString()) }.getOrNull()
    FleetRouter(
        id = r.id.toString(),
        name = r.name,
        tunnelIp = r.tunnelIp.orEmpty(),
        serverOnline = r.status == "online",
        access = r.access,
        owner = r.ownerName.orEmpty(),
        vpsHost = redirect?.vpsHost.orEmpty(),
        apiPort = portOf(redirect, "api"),
        winboxPort = portOf(redirect, "winbox"),
        sshPort = portOf(redirect, "ssh"),
        webPort = portOf(redirect, "webfig"),
        rosVersion = r.rosVersion,
        lastSeen = r.lastSeen.orEmpty(),
        transport = r.activeTransport.orEmpty(),
        externalKey = r.externalKey.orEmpty(),
    )
}

/**
 * Takes the first active redirection for the service, and gives 0 when the response is null or has
 * no such entry.
 */
private fun portOf(redirect: VpsRedirectionsResponse?, service: String): Int =
    redirect?.redirections
        ?.firstOrNull { it.service == service && it.active }?.publicPort ?: 0
