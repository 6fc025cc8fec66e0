/*
 * Stateless helpers for remote router setup. They turn RouterOS durations into seconds, strip
 * schemes and paths from hosts and script addresses, and test IPv4 addresses against CIDR lists.
 * They also pick which setup sections to reapply from a diagnostic and probe TCP ports; no state
 * is shared between calls.
 */
package com.obtelin.setup

import java.net.InetSocketAddress
import java.net.Socket

/**
 * Fonctions utilitaires pour la configuration à distance.
 */
object RemoteKit {

    /**
     * Convertit la durée « session-timeout » RouterOS en secondes.
     * Gère à la fois le format court (0s, 45s, 3m, 2h, 1d, 1w, et combinaisons 1h30m)
     * et le format HH:MM:SS. Les semaines sont comptées sur 7 jours.
     */
    fun seconds(v: String?): Long? {
        // Null and whitespace-only input both fall through to the blank check and return null.
        val t = v?.trim().orEmpty()
        if (t.isBlank()) return null
        // HH:MM:SS is tried first, so "01:30:00" gives 3600 + 1800 = 5400.
        Regex("^(\\d+):(\\d{2}):(\\d{2})$").find(t)?.let { m ->
            return m.groupValues[1].toLong() * 3600 + m.groupValues[2].toLong() * 60 + m.groupValues[3].toLong()
        }
        var s = 0L
        var any = false
        // Every number-unit pair is summed, so "1h30m" gives 3600 + 1800 = 5400 and "1w" gives
        // 604800; text between the pairs is skipped.
        Regex("(\\d+)(w|d|h|m|s)").findAll(t).forEach { m ->
            any = true
            s += m.groupValues[1].toLong() * when (m.groupValues[2]) { "w" -> 604800; "d" -> 86400; "h" -> 3600; "m" -> 60; else -> 1 }
        }
        // The flag separates "0s", which returns 0, from text with no pair at all, such as "abc",
        // which returns null.
        return if (any) s else null
    }

    /**
     * Réduit une valeur collée par mégarde pleine URL (« http://host/ ») ou chemin
     * (« host:8291/odoo ») à sa partie hôte, sans espaces autour.
     */
    fun bareHost(v: String): String = v.trim()
        .replace(Regex("^[a-zA-Z]+://"), "")
        .substringBefore('/').substringBefore('?')

    /**
     * Retire le schéma http(s):// et la barre oblique finale des adresses
     * (endpoint-address, connect-to, address, connect-address) d'un script RouterOS.
     */
    fun sanitizeScript(script: String): String = script
        .replace(Regex("((?:endpoint-address|connect-to|address|connect-address)=\"?)https?://([^\"\\s/]+)/?"), "$1$2")

    /** IP en entier non signé ; null si ce n'est pas une v4 valide. */
    private fun ipToLong(a: String): Long? {
        val p = a.split('.').mapNotNull { it.toIntOrNull() }
        return if (p.size == 4) p.fold(0L) { acc, b -> (acc shl 8) or b.toLong() } else null
    }

    /**
     * Une IP appartient-elle à une liste CIDR séparée par des virgules (ex. address=172.20.0.0/16,10.0.0.0/8) ?
     * Une liste ou une IP vide vaut « autorisé ». Les entrées illisibles sont ignorées.
     */
    fun allows(address: String, ip: String): Boolean {
        if (address.isBlank() || ip.isBlank()) return true
        for (n in address.split(',').map { it.trim() }) {
            val parts = n.split('/')
            val base = parts[0]
            // With no prefix length the entry is treated as /32, a single host.
            val bits = parts.getOrNull(1)?.toIntOrNull() ?: 32
            // Unreadable entries are skipped, so a list holding only unreadable entries returns
            // false.
            val a = ipToLong(base) ?: continue
            val b = ipToLong(ip) ?: continue
            val mask = if (bits == 0) 0L else (0xFFFFFFFFL shl (32 - bits)) and 0xFFFFFFFFL
            if ((a and mask) == (b and mask)) return true
        }
        return false
    }

    /**
     * Sections à réappliquer selon le diagnostic structuré.
     */
    fun stepsFor(d: RemoteDiag): Set<String> {
        // Warnings count as failures, and titles are matched by prefix.
        val bad = d.checks.filter { it.state == RState.BAD || it.state == RState.WARN }.map { it.title }
        fun any(vararg p: String) = bad.any { t -> p.any { t.startsWith(it) } }
        val s = mutableSetOf<String>()
        if (any("Interface", "Adresse du serveur", "Pair du serveur", "Liaison avec le serveur", "Serveur ObteLin")) s += "tunnel"
        if (any("Règles ObteLin")) s += "rules"
        if (any("Chemin vers le serveur")) s += "path"
        if (any("Service ")) s += "services"
        if (any("Pare-feu")) s += "firewall"
        if (any("DNS du routeur", "Horloge")) s += "dnsclock"
        // Without a handshake and with no mapped failure, all six sections are reapplied.
        if (!d.handshake && s.isEmpty()) s += listOf("path", "tunnel", "rules", "services", "firewall", "dnsclock")
        return s
    }

    /** Le port TCP répond-il ? */
    fun tcpOpen(host: String, port: Int, timeoutMs: Int = 5000): Boolean =
        host.isNotBlank() && port > 0 &&
            runCatching { Socket().use { it.connect(InetSocketAddress(host, port), timeoutMs) } }.isSuccess

}
