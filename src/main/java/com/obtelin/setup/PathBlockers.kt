/*
 * Finds which router routes and firewall rules would stop traffic to one IPv4 address, working
 * only on key/value rows that were already fetched. find first collects the names of address lists
 * whose active entries cover the IP. It then checks active routes for dead types, and active
 * filter and raw rules with a blocking action, matching either the destination CIDR or one of
 * those lists. covers and parseIpv4 compare 32-bit addresses held in Long.
 */
package com.obtelin.setup

/**
 * Identifie, parmi les routes et règles firewall/raw du routeur, celles qui
 * bloquent la route vers une IP donnée (ex: 1.1.1.1). Pure logique (pas d'I/O).
 */
object PathBlockers {

    /** Le CIDR couvre-t-il l'IP donnée ? (ex: 1.1.1.1 dans 1.1.1.0/24). */
    fun covers(cidr: String, ip: String): Boolean {
        // A leading "!" marks an exclusion, which is never counted as covering, so it returns
        // false.
        val c = cidr.trim().removePrefix("!")
        if (c.isBlank() || cidr.trim().startsWith("!")) {
            // exclusion (!cidr) non gérée -> pas de blocage
            return false
        }
        // With no slash the prefix defaults to 32, so a bare address must equal the IP exactly.
        val prefix = c.substringAfter('/', "32").toIntOrNull() ?: return false
        if (prefix !in 0..32) return false
        val net = parseIpv4(c.substringBefore('/')) ?: return false
        val addr = parseIpv4(ip) ?: return false
        val mask = if (prefix == 0) 0L else ((0xFFFFFFFFL shl (32 - prefix)) and 0xFFFFFFFFL)
        return (net and mask) == (addr and mask)
    }

    /**
     * Liste les entrées bloquant l'IP donnée.
     * @param ip IP de la cible (ex: "1.1.1.1")
     * @param routes lignes de /ip/route (clés .id, dst-address, gateway, type, disabled)
     * @param filters lignes de /ip/firewall/filter
     * @param raw lignes de /ip/firewall/raw
     * @param lists lignes de /ip/firewall/address-list (pour les dst-address-list)
     */
    fun find(
        ip: String,
        routes: List<Map<String, String>>,
        filters: List<Map<String, String>>,
        raw: List<Map<String, String>>,
        lists: List<Map<String, String>>
    ): List<PathBlocker> {
        // ensembles de noms de listes contenant l'IP (address-list référencée via dst-address-list)
        val blockedLists = lists
            .filter { isActive(it) && covers(it["address"].orEmpty(), ip) }
            .mapNotNull { it["list"] }
            .toSet()

        val out = mutableListOf<PathBlocker>()

        // 1) Routes mortes couvrant l'IP
        for (r in routes) {
            if (!isActive(r)) continue
            if (!covers(r["dst-address"].orEmpty(), ip)) continue
            // A route is dead if its blackhole flag is set, or its type or lowercased gateway is
            // unreachable, prohibit or blackhole.
            val dead = r["blackhole"] == "true" ||
                r["type"] in setOf("unreachable", "prohibit", "blackhole") ||
                r["gateway"].orEmpty().lowercase() in setOf("unreachable", "prohibit", "blackhole")
            // Rows without .id are skipped, because each PathBlocker must carry that id.
            if (dead && r[".id"] != null) {
                out += PathBlocker("/ip/route", r[".id"]!!, "route ${r["dst-address"]} de type « ${r["type"] ?: "trou noir"} »")
            }
        }

        // 2) Règles firewall/raw drop|reject|tarpit visant l'IP
        for ((path, rule) in filters.map { "/ip/firewall/filter" to it } + raw.map { "/ip/firewall/raw" to it }) {
            if (!isActive(rule)) continue
            // Only drop, reject and tarpit rules in the forward, output or prerouting chains can
            // block the path.
            if (rule["action"] !in setOf("drop", "reject", "tarpit")) continue
            if (rule["chain"] !in setOf("forward", "output", "prerouting")) continue
            // Matches on the rule's own CIDR or on a list name found in blockedLists.
            val byDstIp = covers(rule["dst-address"].orEmpty(), ip) ||
                (rule["dst-address-list"]?.let { it in blockedLists } == true)
            if (!byDstIp) continue
            if (rule[".id"] != null) {
                out += PathBlocker(
                    path,
                    rule[".id"]!!,
                    "règle ${rule["chain"]} ${rule["action"]} vers ${rule["dst-address"] ?: "liste « ${rule["dst-address-list"]} »"}${rule["comment"]?.let { " ($it)" } ?: ""}"
                )
            }
        }
        // Routes come first, then filter rules, then raw rules, each in input order.
        return out
    }

    private fun parseIpv4(a: String): Long? {
        // Non-numeric parts are dropped, so a string is accepted only when exactly four numeric
        // parts remain.
        val p = a.split('.').mapNotNull { it.toIntOrNull() }
        if (p.size != 4) return null
        return (p[0].toLong() shl 24) or (p[1].toLong() shl 16) or (p[2].toLong() shl 8) or p[3].toLong()
    }

    /**
     * Disabled ("true" or "yes") and dynamic rows are ignored everywhere.
     */
    private fun isActive(r: Map<String, String>) = r["disabled"] != "true" && r["disabled"] != "yes" && r["dynamic"] != "true"
}
