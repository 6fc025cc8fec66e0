/*
 * Resolves the saved VPS host to an IP and searches the router's route and firewall tables for
 * entries that block it.
 *
 * Diagnoses why a server host may be unreachable from this machine and turns the result into a
 * French message for the user. check resolves the host, then runs several tasks in parallel: TCP
 * probes to the server's ports, to a web relay and to three public addresses, plus a
 * default-gateway lookup from the route table. Only when the server fails does it ping the server
 * IP to pick out the device that answered instead. The PathReport it builds is stored in last, and
 * advice picks a message from it.
 */
package com.obtelin.setup

import java.net.InetAddress
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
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

object NetPath {
    /** Relais web de l'état des routeurs (réglable par OBTELIN_STATUS_RELAY). */
    private val relay = System.getenv("OBTELIN_STATUS_RELAY")?.ifBlank { null } ?: "status-relay.example"

    /** Adresses publiques qui témoignent d'Internet (OBTELIN_INTERNET_PROBES : « hôte:port,… »). */
    private val internetProbes = System.getenv("OBTELIN_INTERNET_PROBES")?.ifBlank { null }
        ?.split(",")?.map { it.trim().substringBeforeLast(':') to (it.substringAfterLast(':').toIntOrNull() ?: 443) }
        ?: listOf("1.1.1.1" to 443, "8.8.8.8" to 443, "9.9.9.9" to 443)


    /**
     * Holds the most recent report from check and is null until the first run completes. Only
     * check writes it, and it is volatile so other threads see the newest report.
     */
    @Volatile var last: PathReport? = null
        private set

    /**
     * Runs on NetPools.critical. A failed DNS lookup leaves ip empty, which still lets the probes
     * run but skips the ping step.
     */
    suspend fun check(serverHost: String, ports: List<Int>): PathReport =
        withContext(NetPools.critical) {
            // Les tests sont indépendants : on les lance en parallèle.
            val ip = runCatching { InetAddress.getByName(serverHost).hostAddress }
                .getOrDefault("")
            coroutineScope {
                val server = async {
                    // Only valid port numbers are probed, with duplicates removed and at most four
                    // kept: [0, 443, 443, 8443, 22, 80, 21] probes 443, 8443, 22 and 80. Any open
                    // port counts as reachable, and an empty list gives false.
                    ports.filter { it in 1..65535 }.distinct().take(4).map { port ->
                        async { RemoteKit.tcpOpen(serverHost, port, 3500) }
                    }.awaitAll().any { it }
                }
                val web = async {
                    // This second attempt, with a longer timeout, is made only if the first one
                    // fails.
                    RemoteKit.tcpOpen(relay, 443, 4000) ||
                        RemoteKit.tcpOpen(relay, 443, 5000)
                }
                val internet = async {
                    internetProbes
                        .map { (h, p) -> async { RemoteKit.tcpOpen(h, p, 3000) } }
                        .awaitAll().any { it }
                }
                val gateway = async {
                    // Any failure of the command or the parser yields an empty string rather than
                    // null.
                    runCatching { parseGateway(run("route", "print", "-4", "0.0.0.0")) }
                        .getOrNull().orEmpty()
                }

                val reachable = server.await()
                // The ping waits for the server probe to finish and runs only when that probe
                // failed and an IP is known.
                val who = if (!reachable && ip.isNotBlank()) {
                    runCatching {
                        parseRejector(run("ping", "-n", "2", "-w", "1500", ip), ip)
                    }.getOrNull()
                } else null

                PathReport(
                    serverHost = serverHost,
                    serverIp = ip,
                    serverOk = reachable,
                    webOk = web.await(),
                    gateway = gateway.await(),
                    rejectedBy = who,
                    internetOk = internet.await()
                )
            }.also { last = it }
        }

    /**
     * Runs an external command with stderr merged into stdout and returns all output decoded as
     * ISO-8859-1, so any byte decodes without error.
     */
    private fun run(vararg cmd: String): String {
        val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        val out = String(p.inputStream.readBytes(), Charsets.ISO_8859_1)
        p.waitFor(8, TimeUnit.SECONDS)
        return out
    }

    fun parseGateway(out: String): String? = parseGateways(out).firstOrNull()

    // Routes par défaut IPv4, triées par métrique croissante (dernière colonne).
    fun parseGateways(out: String): List<String> = out.lineSequence()
        .map { it.trim().split(Regex("\\s+")) }
        .filter { it.size >= 3 && it[0] == "0.0.0.0" && it[1] == "0.0.0.0" && IPV4.matches(it[2]) }
        .sortedBy { it.lastOrNull()?.toIntOrNull() ?: 9999 }
        .map { it[2] }
        .distinct()
        .toList()

    // Sur une ligne sans TTL (pas de vraie réponse), la première adresse
    // autre que la cible est l'appareil qui refuse.
    fun parseRejector(out: String, target: String): String? = out.lineSequence()
        .filter { !it.contains("TTL", ignoreCase = true) }
        .mapNotNull { line ->
            IPV4.findAll(line).map { it.value }.firstOrNull { it != target }
        }
        .firstOrNull()

    // Message d'explication selon le résultat du diagnostic.
    fun advice(r: PathReport, gatewayIsRouter: Boolean): String = when {
        // The order of the cases matters: the offline case is checked first, and a server that is
        // not blocked yields an empty message.
        r.offline ->
            "Ce PC n'a pas Internet en ce moment (ni le serveur Nexora ni status-relay.example " +
            "ne répondent). Les routeurs de ce réseau restent utilisables en direct."
        !r.serverBlocked -> ""
        // This case is chosen when the device refusing the ping is this machine's own gateway, so
        // the block is local. gatewayIsRouter picks between a repair hint and a generic route and
        // firewall check.
        r.rejectedBy != null && r.rejectedBy == r.gateway -> buildString {
            append("Votre passerelle ").append(r.gateway)
            append(" refuse l'adresse du serveur Nexora (").append(r.serverIp)
            append(") : une route ou une règle de pare-feu sur cet appareil la bloque, ")
            append("alors qu'Internet marche. ")
            if (gatewayIsRouter) append("C'est un MikroTik : ouvrez-le et lancez ")
                .append("« Diagnostic & réparation » → la route bloquante sera retirée. ")
            else append("Vérifiez ses routes statiques et son pare-feu. ")
            append("En attendant, l'état réel des routeurs vient du serveur par status-relay.example.")
        }
        // A different device on the path refused the address, so the block lies further out.
        r.rejectedBy != null ->
            "L'appareil ${r.rejectedBy} sur le chemin refuse l'adresse du serveur " +
            "Nexora (${r.serverIp}). Le réseau (antenne, fournisseur) la bloque ; " +
            "un autre accès Internet (Starlink direct, partage de connexion du téléphone) la débloque."
        else ->
            "Ce réseau ne laisse pas passer le serveur Nexora (${r.serverIp}) alors qu'Internet " +
            "marche (pare-feu du fournisseur ou de l'antenne). Les routeurs ne sont pas " +
            "forcément hors ligne : leur état vient du serveur par status-relay.example. " +
            "Pour les ouvrir à distance, passez par un autre accès Internet " +
            "(Starlink direct, partage de connexion du téléphone)."
    }

    private val IPV4 = Regex("\\b(\\d{1,3}(?:\\.\\d{1,3}){3})\\b")
}
