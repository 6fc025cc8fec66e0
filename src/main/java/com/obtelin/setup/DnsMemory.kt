/*
 * Remembers IPv4 addresses per host name as a fallback when system lookup fails. remember fills a
 * process-wide map and, for a fixed set of hosts, user preferences as comma-separated text. recall
 * checks the map, then preferences. overHttps resolves on its own through DNS-over-HTTPS JSON
 * endpoints addressed by IP.
 */
package com.obtelin.setup

import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetAddress
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.prefs.Preferences

/**
 * Mémoire DNS pour quand le DNS du système échoue.
 *
 * Deux niveaux :
 *  - Mémoire (instantané, cette exécution).
 *  - Preferences utilisateur (survit aux redémarrages), seulement pour les domaines
 *    propres (voir [ours]).
 * Seules les adresses IPv4 sont gardées.
 */
object DnsMemory {
    /**
     * Shared across threads; entries last only while the process runs and are replaced whole on
     * each remember.
     */
    private val mem = ConcurrentHashMap<String, List<InetAddress>>()
    private val prefs by lazy { Preferences.userRoot().node("com/obtelin/setup/dns") }

    /** Hôtes dont l'IP est persistée : le domaine du portail, trycloudflare.com,
     *  api.github.com et github.com. Le reste n'est retenu qu'en mémoire. */
    private fun ours(host: String): Boolean =
        host.endsWith("portal.example") || host.endsWith("trycloudflare.com")
            || host == "api.github.com" || host == "github.com"

    fun remember(host: String, list: List<InetAddress>) {
        val v4 = list.filterIsInstance<Inet4Address>()
        if (v4.isEmpty()) return
        mem[host] = v4
        if (ours(host)) runCatching {
            prefs.put(host, v4.joinToString(",") { it.hostAddress })
        }
    }

    fun recall(host: String): List<InetAddress> =
        mem[host]
            ?: runCatching {
                prefs.get(host, null)?.split(',')?.filter { it.isNotBlank() }
                    ?.map { InetAddress.getByAddress(host, ipBytes(it)) }
            }.getOrNull()
            ?: emptyList()

    private fun ipBytes(ip: String): ByteArray =
        ip.split('.').map { it.toInt().toByte() }.toByteArray()

    /**
     * DNS par HTTPS (DoH) auprès de Cloudflare (1.1.1.1) et, en cas d'échec ou de réponse
     * vide, de Google (8.8.8.8), par l'IP directe (sans passer par le DNS du
     * système). Hôte valide uniquement (A-Z a-z 0-9 . -). Renvoie SEULEMENT des enregistrements A.
     */
    fun overHttps(host: String): List<InetAddress> {
        if (!host.matches(Regex("^[A-Za-z0-9.-]+$"))) return emptyList()
        // OBTELIN_DOH_URLS (virgules) remplace ces deux adresses.
        val engines = System.getenv("OBTELIN_DOH_URLS")?.ifBlank { null }?.split(',')?.map { it.trim() } ?: listOf(
            "https://1.1.1.1/dns-query",
            "https://8.8.8.8/resolve",
        )
        for (base in engines) {
            val r = runCatching {
                val c = URI("$base?name=$host&type=A").toURL()
                    .openConnection() as HttpURLConnection
                c.connectTimeout = 3000; c.readTimeout = 3000
                c.setRequestProperty("accept", "application/dns-json")
                val body = c.inputStream.use { it.readBytes().decodeToString() }
                // Scans the raw JSON for answers of type 1 (A record) and captures the dotted
                // address in their data field; other record types are skipped.
                Regex("\"type\"\\s*:\\s*1\\s*,[^}]*?\"data\"\\s*:\\s*\"(\\d{1,3}(?:\\.\\d{1,3}){3})\"")
                    .findAll(body).map { InetAddress.getByAddress(host, ipBytes(it.groupValues[1])) }.toList()
            }.getOrDefault(emptyList())
            // The first engine returning any address wins; errors and empty answers fall through
            // to the next.
            if (r.isNotEmpty()) return r
        }
        return emptyList()
    }
}
