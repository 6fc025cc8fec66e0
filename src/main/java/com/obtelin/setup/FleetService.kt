/*
 * The account's fleet: the VPS API (router list, port redirections, saved credentials) and the
 * account server's list, both at the cloud base URL with the session token. load merges them as
 * FleetKit does, starting from the cached copy when the VPS does not answer.
 */
package com.obtelin.setup

import com.obtelin.ticket.data.cloud.VpsCredentials
import com.obtelin.ticket.data.cloud.VpsRedirection
import com.obtelin.ticket.data.cloud.VpsRedirectionsResponse
import com.obtelin.ticket.data.cloud.VpsRouter
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext

/** Service de flotte du compte cloud. */
class FleetService(val account: CloudAccount) {
    val vps = VpsApi(account)

    /** Transferts de routeurs entre comptes. */
    data class Transfer(val id: String, val router: String, val from: String, val to: String, val status: String)
    data class Transfers(val incoming: List<Transfer>, val outgoing: List<Transfer>)

    /** Appel réseau du service, hors du fil d'affichage. */
    suspend fun <T> call(block: suspend () -> Result<T>): Result<T> = withContext(Dispatchers.IO) { block() }

    /** La flotte : liste VPS complétée par celle du compte, ou le cache complété par le compte. */
    suspend fun load(cached: List<FleetRouter>): Result<List<FleetRouter>> = runCatching {
        val vpsList = call { listVpsRouters() }.getOrNull()?.let { list ->
            val gate = Semaphore(6)
            coroutineScope { list.map { async { fleetRouterFrom(gate, it) } }.awaitAll() }
        }
        val php = withContext(Dispatchers.IO) { loadPhpRouters() }
        if (vpsList == null && php == null) throw IOException("Serveur cloud injoignable : la flotte affichée est celle du cache.")
        (if (vpsList == null && cached.isNotEmpty()) FleetKit.overlay(cached, php!!) else FleetKit.merge(vpsList, php))
            .also(EdgeTunnel::know)
    }

    /** Transferts entrants et sortants du compte. */
    suspend fun transfers(): Result<Transfers> = call {
        runCatching {
            val (code, m) = account.call("/api/v1/transfers.php")
            if (code !in 200..299) throw IOException("réponse HTTP $code du serveur")
            fun list(k: String) = (m[k] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>()
                .map { Transfer(it.str("id"), it.str("router"), it.str("from"), it.str("to"), it.str("status")) }
            Transfers(list("incoming"), list("outgoing"))
        }
    }

    /** Identifiants du routeur : ceux gardés sur ce PC, sinon ceux du VPS (alors gardés). */
    suspend fun credentials(router: FleetRouter): Pair<String, String>? =
        FleetStore.credentials(router.id) ?: call { vps.getCredentials(router.id) }.getOrNull()?.let {
            saveCredentials(router, it); it.username to it.password
        }
}

/** API du VPS (préfixe /vps/api sous l'adresse du cloud). */
class VpsApi(private val account: CloudAccount) {
    private fun get(path: String): Map<*, *> {
        val (code, m) = account.call("/vps/api$path")
        if (code !in 200..299) throw IOException(m["error"]?.toString() ?: "réponse HTTP $code du VPS")
        return m
    }

    fun listRouters(): Result<List<VpsRouter>> = runCatching {
        (get("/routers")["routers"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>().map {
            VpsRouter(
                (it["id"] as? Number)?.toLong() ?: 0, it.str("name"), it["tunnelIp"]?.toString(), it.str("status"),
                it.str("access").ifBlank { "owner" }, it["ownerName"]?.toString(), it.str("rosVersion"),
                it["lastSeen"]?.toString(), it["activeTransport"]?.toString(), it["externalKey"]?.toString(),
            )
        }
    }

    fun getRedirections(id: String): Result<VpsRedirectionsResponse> = runCatching {
        val m = get("/routers/$id/redirections")
        VpsRedirectionsResponse(m["vpsHost"]?.toString(), (m["redirections"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>()
            .map { VpsRedirection(it.str("service"), it.int("publicPort"), it["active"] == true) })
    }

    fun getCredentials(id: String): Result<VpsCredentials> = runCatching {
        get("/routers/$id/credentials").let { VpsCredentials(it.str("username"), it.str("password")) }
    }
}
