/*
 * The fleet's fallback path: when a router's VPS redirections do not answer, its tunnel address
 * (tunnelIp) is tried on the API port; a router marked as reached that way is opened through it.
 */
package com.obtelin.setup

import java.util.concurrent.ConcurrentHashMap

/** Tunnel de secours des routeurs de la flotte (par leur adresse de tunnel). */
object EdgeTunnel {
    private val tunnels = ConcurrentHashMap<String, String>()
    private val active = ConcurrentHashMap.newKeySet<String>()

    /** Retient l'adresse de tunnel de chaque routeur de la flotte chargée. */
    fun know(list: List<FleetRouter>) = list.forEach { r -> if (r.tunnelIp.isNotBlank()) tunnels[r.id] = r.tunnelIp else tunnels -= r.id }

    fun eligible(id: String): Boolean = tunnels.containsKey(id)

    /** Latence du tunnel en ms, -1 s'il ne répond pas. */
    suspend fun probe(id: String): Int {
        val ip = tunnels[id] ?: return -1
        val t = System.nanoTime()
        return if (NetPools.probe(ip, 8728, 3_000)) ((System.nanoTime() - t) / 1_000_000).toInt() else -1
    }

    fun mark(id: String, on: Boolean) { if (on) active += id else active -= id }

    fun active(id: String): Boolean = id in active

    internal fun host(id: String): String? = tunnels[id]
}

/** Le routeur tel qu'on le joint à distance : par son tunnel quand c'est lui qui répond. */
internal fun effective(r: FleetRouter): FleetRouter {
    val ip = EdgeTunnel.host(r.id)?.takeIf { EdgeTunnel.active(r.id) } ?: return r
    return r.copy(vpsHost = ip, apiPort = 8728, winboxPort = 8291, sshPort = 22, webPort = 80)
}
