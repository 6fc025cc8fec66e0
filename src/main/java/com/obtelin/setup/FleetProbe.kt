/*
 * Measures how reachable each fleet router is over its LAN address and over its remote VPS
 * endpoints, then opens a brief RouterOS API session to read which device actually answered.
 * lanFor picks the LAN address to test, reach probes both paths at once and falls back to the edge
 * tunnel, and live uses the resulting Reach to choose a local or remote connection config. The
 * shared wrongLan map is a ConcurrentHashMap, so concurrent probes can read it; lanFor uses it to
 * reject an ip.
 */
package com.obtelin.setup

import com.obtelin.ticket.data.routeros.RouterOsClient
import com.obtelin.ticket.domain.model.RouterConfig
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The dual-path probe layer. A single probe against a cold router may fail,
 * so we take the best of several probes across several ports.
 *
 *  - local path: the LAN host directly (api → winbox → http);
 *  - remote path: its own vps host on its api / winbox ports.
 */
object FleetProbe {

    /** Per router id, a LAN ip that must not be taken as that router's address. */
    val wrongLan = ConcurrentHashMap<String, String>()  // routerId -> offending lan ip

    /** One probe on the given endpoint, in ms. -1 = unreachable. */
    private suspend fun latency(host: String, port: Int, timeoutMs: Int): Int {
        // The time covers the whole connection attempt and is truncated to whole ms, so 1,499,999
        // ns gives 1; a failed probe returns -1 whatever time passed.
        val t = System.nanoTime()
        if (!NetPools.probe(host, port, timeoutMs)) return -1
        return ((System.nanoTime() - t) / 1_000_000).toInt()
    }

    /** Fastest probe across N concurrent endpoints, retried [attempts] times
     *  with 400 ms between attempts. -1 if no attempt answered anywhere. */
    private suspend fun best(
        endpoints: List<Pair<String, Int>>,
        timeoutMs: Int,
        attempts: Int,
    ): Int = coroutineScope {
        // With no endpoints there is no probing and no 400 ms wait, so reach returns quickly when
        // a router has no remote ports.
        if (endpoints.isEmpty()) return@coroutineScope -1
        // Each attempt probes every endpoint in parallel and waits for all of them, so with
        // attempts 2 and a 1,200 ms timeout the worst case is about 1,200 + 400 + 1,200 = 2,800
        // ms.
        repeat(attempts) { attempt ->
            val hit = endpoints.map { (h, p) ->
                async(NetPools.critical) { latency(h, p, timeoutMs) }
            }.awaitAll().filter { it >= 0 }.minOrNull()
            // The first attempt with any answer ends the loop with the lowest latency among its
            // answers.
            if (hit != null) return@coroutineScope hit
            // There is no pause after the last attempt.
            if (attempt < attempts - 1) delay(400)
        }
        -1
    }

    /** The router's current LAN address, strongest evidence first: the
     *  fingerprint macs; then the identity heard on the LAN; then the stored
     *  localHost — which is discarded when the device found there has a
     *  different mac, or when the address is shared by several fleet routers
     *  without the device there carrying this router's name.
     *  "" = nothing LAN-reachable is this router. */
    fun lanFor(
        r: FleetRouter,
        found: List<FoundRouter>,
        fleet: List<FleetRouter>,
        fp: RouterFingerprint? = FingerprintStore.get(r.id),
    ): String {
        // A mac match wins outright, ahead of the identity and the wrongLan check.
        RouterIdentityKit.lanByMac(fp, found)?.let { return it }
        val bad = wrongLan[r.id]
        // A name match is accepted only if no macs are known, or the device's mac is blank or one
        // of the known macs.
        found.firstOrNull {
            it.identity.isNotBlank() &&
                FleetKit.norm(it.identity) == FleetKit.norm(r.name) &&
                it.ip != bad
        }?.let { if (fp?.macs.isNullOrEmpty() || LanKit.normMac(it.mac).let { m -> m.isBlank() || m in fp!!.macs }) return it.ip }
        // Last resort is the stored address, unless it is blank or the rejected ip.
        val ip = r.localHost.trim()
        if (ip.isBlank() || ip == bad) return ""
        val occupant = found.firstOrNull { it.ip == ip }
        // A known mac set decides before the address heuristics.
        if (!fp?.macs.isNullOrEmpty() && occupant != null) {
            val m = LanKit.normMac(occupant.mac)
            if (m.isNotBlank() && m !in fp!!.macs) return ""   // someone else owns it
        }
        // Two fleet routers storing the same ip with no fingerprint and no device heard there
        // gives "", because the occupant is null.
        val duplicated = fleet.count { it.localHost.trim() == ip } > 1
        if (duplicated && fp == null) {
            val occupantIsR = occupant != null && FleetKit.norm(occupant.identity) == FleetKit.norm(r.name)
            if (!occupantIsR) return ""
        }
        return ip
    }

    /** Both-path reachability for one router. When the remote endpoints do
     *  not answer, the router's edge tunnel is probed if the router is
     *  online and the tunnel is eligible. */
    suspend fun reach(r: FleetRouter, lan: String): Reach = coroutineScope {
        val lanJob = async {
            if (lan.isBlank()) -1 else best(listOf(lan to 8728, lan to 8291, lan to 80), 1_200, 2)
        }
        // Ports of zero or below are dropped, and a blank vpsHost leaves the list empty, so
        // remoteBase is -1 at once.
        val remoteEps = listOf(r.apiPort, r.winboxPort)
            .filter { it > 0 }.map { r.vpsHost to it }.filter { it.first.isNotBlank() }
        val remoteJob = async { best(remoteEps, 3_500, 2) }
        val lanMs = lanJob.await()
        val remoteBase = remoteJob.await()
        val remote: Int
        var viaTunnel = false
        when {
            // A direct remote answer clears the tunnel mark.
            remoteBase >= 0 -> {
                remote = remoteBase
                EdgeTunnel.mark(r.id, false)
            }
            // The tunnel is tried only after the direct remote endpoints failed, and the mark
            // records whether it answered.
            r.serverOnline && EdgeTunnel.eligible(r.id) -> {
                val t = EdgeTunnel.probe(r.id)
                EdgeTunnel.mark(r.id, t >= 0)
                remote = t    // -1 when the tunnel did not answer
                viaTunnel = t >= 0
            }
            else -> remote = -1
        }
        // hasRemoteTarget is true when the tunnel answered, even if r.hasRemote is false.
        Reach(
            local = lanMs >= 0,
            remote = remote >= 0,
            hasRemote = r.hasRemote || viaTunnel,
            localMs = lanMs,
            remoteMs = remote,
            lanHost = lan,
            edge = viaTunnel,
        )
    }

    /** Open a short-lived RouterOsClient and read who actually answered.
     *  Bounded overall; null on any failure. forceRemote pins the remote
     *  config even when the router is reachable locally. */
    suspend fun live(
        r: FleetRouter,
        reach: Reach,
        user: String,
        pass: String,
        withFingerprint: Boolean = false,
        forceRemote: Boolean = false,
    ): LiveInfo? = withTimeoutOrNull(25_000) {
        val client = RouterOsClient()
        // The LAN path is used only if the LAN answered in reach, with lanHost as the host.
        val local = reach.local && !forceRemote
        val cfg = if (local) RouterConfig(
            id = "live-${r.id}", name = r.label, host = reach.lanHost,
            username = user, password = pass,
        ) else r.remoteConfig(user, pass)
        try {
            client.connect(cfg)
            // The client is still disconnected by finally.
            val res = client.systemResource().getOrNull() ?: return@withTimeoutOrNull null
            // A failed table read counts as zero sessions.
            val sessions = client.listTable("/ip/hotspot/active").getOrNull().orEmpty().size
            // A fingerprint read failure gives a null fingerprint rather than failing the whole
            // call.
            val fp = if (withFingerprint) runCatching { RouterIdentityKit.read(client) }.getOrNull() else null
            LiveInfo(
                identity = res.identity,
                board = res.boardName,
                version = res.version,
                uptime = res.uptime,
                cpu = res.cpuLoadPercent,
                memPct = res.usedMemoryPercent,
                sessions = sessions,
                fp = fp,
                viaLocal = local,
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the 25 s timeout and outer cancellation still work; the
            // timeout then gives null.
            throw e
        } catch (_: Throwable) {
            null
        } finally {
            // Disconnect errors are swallowed so they cannot replace the result.
            runCatching { client.disconnect() }
        }
    }
}
