/*
 * The tunnel boost: the sites of the chosen categories leave through a tunnel interface of the
 * router (WireGuard, L2TP, SSTP, OpenVPN, PPTP client), the rest keeps the Internet line. Every
 * row it writes carries the comment "ObteLin boost" and the state is read back from those rows:
 * the jpc-boost routing table with its default route through the tunnel, one FQDN address list per
 * category, prerouting mangle rules (connection mark, then routing mark) and a masquerade out of
 * the tunnel. Fasttrack would skip the mangle rules, so it is off while the boost is on and comes
 * back with off(), unless the site filter holds a rule for everyone (it needs fasttrack off too).
 */
package com.obtelin.ticket.data.boost

import com.obtelin.ticket.data.filter.SiteFilter
import com.obtelin.ticket.data.security.RouterOps

/** Sites choisis par catégorie routés par un tunnel du routeur. */
class SmartTunnel(private val ops: RouterOps) {
    /** Le boost en place : le tunnel et les catégories. */
    data class State(val iface: String, val categories: List<String>)

    /** Les interfaces tunnel du routeur. */
    suspend fun tunnels(): List<String> = ops.list(IFACE).filter { it["type"] in TYPES }.mapNotNull { it["name"] }

    /** Le boost en place, relu des lignes marquées, ou null. */
    suspend fun state(): State? {
        val iface = ops.list(ROUTE).firstOrNull(::tagged)?.get("gateway") ?: return null
        return State(iface, ops.list(ADDRESS_LIST).filter(::tagged).mapNotNull { it["list"]?.removePrefix(LIST) }.distinct())
    }

    /** Fait passer les catégories [ids] par [iface], à la place du boost précédent ; renvoie un résumé. */
    suspend fun apply(iface: String, ids: Collection<String>): String {
        require(iface in tunnels()) { "tunnel inconnu : $iface" }
        val cats = ids.distinct().map { id -> category(id) ?: error("catégorie inconnue : $id") }
        require(cats.isNotEmpty()) { "choisissez au moins une catégorie" }
        clear()
        ops.add(TABLE, mapOf("name" to MARK, "fib" to "", "comment" to TAG))
        ops.add(ROUTE, mapOf("dst-address" to "0.0.0.0/0", "gateway" to iface, "routing-table" to MARK, "comment" to TAG))
        cats.forEach { c ->
            // A domain the router refuses does not stop the rest.
            c.domains.forEach { d -> runCatching { ops.add(ADDRESS_LIST, mapOf("list" to LIST + c.id, "address" to d, "comment" to TAG)) } }
            ops.add(MANGLE, mapOf("chain" to "prerouting", "dst-address-list" to LIST + c.id, "connection-mark" to "no-mark",
                "action" to "mark-connection", "new-connection-mark" to MARK, "passthrough" to "yes", "comment" to TAG))
        }
        // Replies come back in through the tunnel: they keep the main table to reach the LAN.
        ops.add(MANGLE, mapOf("chain" to "prerouting", "connection-mark" to MARK, "in-interface" to "!$iface",
            "action" to "mark-routing", "new-routing-mark" to MARK, "passthrough" to "no", "comment" to TAG))
        ops.add(NAT, mapOf("chain" to "srcnat", "out-interface" to iface, "action" to "masquerade", "comment" to TAG))
        SiteFilter(ops).setFasttrack(false)
        return "${cats.joinToString { it.label }} passe(nt) par $iface · fasttrack suspendu"
    }

    /** Retire le boost et rétablit le fasttrack, sauf si le filtrage de sites en a besoin coupé. */
    suspend fun off(): String {
        clear()
        if (SiteFilter(ops).rules().any { it.scope == SiteFilter.ALL }) return "boost coupé · fasttrack laissé coupé (filtrage de sites pour tous)"
        SiteFilter(ops).setFasttrack(true)
        return "boost coupé · fasttrack rétabli"
    }

    /** Supprime les lignes marquées, la table de routage en dernier (la route s'y rattache). */
    private suspend fun clear() = listOf(MANGLE, NAT, ADDRESS_LIST, ROUTE, TABLE).forEach { menu ->
        ops.list(menu).filter { tagged(it) && it["dynamic"] != "true" }.forEach { r -> r[".id"]?.let { ops.remove(menu, it) } }
    }

    private fun tagged(r: Map<String, String>) = r["comment"] == TAG

    companion object {
        /** Commentaire des lignes posées par le boost. */
        const val TAG = "ObteLin boost"
        /** Table de routage, marques de connexion et de routage. */
        const val MARK = "jpc-boost"
        private const val LIST = "jpc-boost-"
        private val TYPES = setOf("wg", "l2tp-out", "sstp-out", "ovpn-out", "pptp-out")
        private const val IFACE = "/interface"
        private const val TABLE = "/routing/table"
        private const val ROUTE = "/ip/route"
        private const val ADDRESS_LIST = "/ip/firewall/address-list"
        private const val MANGLE = "/ip/firewall/mangle"
        private const val NAT = "/ip/firewall/nat"

        /** Les catégories proposées : vidéo, jeux et réseaux sociaux du filtre de sites, plus les appels vidéo. */
        val CATEGORIES: List<SiteFilter.Category> = listOf(
            SiteFilter.category("video")!!,
            SiteFilter.Category("calls", "Appels vidéo", listOf("zoom.us", "teams.microsoft.com", "meet.google.com",
                "whatsapp.net", "skype.com", "webex.com")),
            SiteFilter.category("games")!!,
            SiteFilter.category("social")!!,
        )

        /** La catégorie [id], ou null. */
        fun category(id: String): SiteFilter.Category? = CATEGORIES.firstOrNull { it.id == id }
    }
}
