/*
 * Resolves the saved VPS host to an IP and searches the router's route and firewall tables for
 * entries that block it.
 */
package com.obtelin.setup

import java.net.InetAddress
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** VPS host parsed from saved config. */
fun CloudAccount.serverHost(): String =
    runCatching { URI(prefs.vpsApiBaseUrl ?: "").host }.getOrNull().orEmpty()
        .ifBlank { "server.example" }

/** Resolve server → path blockers found in the router's route and firewall tables. */
suspend fun SetupEngine.serverBlockers(serverHost: String): Pair<String, List<PathBlocker>> {
    // The blocking DNS lookup runs on the IO dispatcher; if it fails, the IP is empty and no
    // blockers are returned.
    val ip = withContext(Dispatchers.IO) {
        runCatching { InetAddress.getByName(serverHost).hostAddress }.getOrNull()
    }.orEmpty()
    if (ip.isBlank()) return Pair("", emptyList())
    // A failed table read becomes an empty list instead of stopping the search.
    suspend fun table(p: String) = client.listTable(p).getOrDefault(emptyList())
    val blockers = PathBlockers.find(
        ip, table("/ip/route"), table("/ip/firewall/filter"), table("/ip/firewall/raw"),
        table("/ip/firewall/address-list")
    )
    return Pair(ip, blockers)
}
