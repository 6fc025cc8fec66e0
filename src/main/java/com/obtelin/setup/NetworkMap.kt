/*
 * Turns router tables that were already read, keyed by menu path with each a list of string-keyed
 * rows, into a diagnostic map made of titled sections of verdict rows plus a list of warnings. The
 * build method works out the uplink interface first, because the WAN rows, the port roles and the
 * lack of any route all depend on it. It then adds sections in a fixed order: WAN, one per bridge,
 * physical ports, Wi-Fi, then plans. Warnings collect along the way, and the hotspot review from
 * RouterAutoSetup adds its own warnings and its fix count at the end.
 */
package com.obtelin.setup

import com.obtelin.ticket.data.setup.RouterAutoSetup

/**
 * Carte du réseau lue sur le routeur : elle décrit ce qui est configuré
 * en croisant les tables lues (une par sous-menu), et la STRUCTURE en
 * sections, lignes avec un verdict et alertes regroupées.
 */
object NetworkMap {

    /** L'ensemble des menus qu'une carte complète peut consulter. */
    val tables: List<String> = listOf(
        "/system/identity",
        "/system/resource",
        "/interface",
        "/interface/bridge",
        "/interface/bridge/port",
        "/ip/address",
        "/ip/dhcp-client",
        "/interface/pppoe-client",
        "/ip/route",
        "/ip/dns",
        "/ip/pool",
        "/ip/dhcp-server",
        "/ip/dhcp-server/network",
        "/ip/dhcp-server/lease",
        "/ip/hotspot",
        "/ip/hotspot/profile",
        "/ip/hotspot/user/profile",
        "/ip/hotspot/active",
        "/interface/wireless",
        "/interface/wireless/security-profiles",
        "/interface/wireless/registration-table",
        "/interface/wifi",
        "/interface/wifi/registration-table",
        "/ip/firewall/nat",
        "/system/scheduler",
    )

    /**
     * Only the exact strings "true" and "yes" count as set, so null, "false", "no" or "True" all
     * give false, and a missing field can never produce an OK verdict.
     */
    private fun yes(v: String?) = v == "true" || v == "yes"

    /**
     * Only t is required; lan and gatewayIp are used only by the hotspot review, and a null dnsOk
     * leaves out the name-resolution row and its warning.
     */
    fun build(
        t: Map<String, List<Map<String, String>>>,
        lan: String? = null,
        gatewayIp: String? = null,
        dnsOk: Boolean? = null,
    ): NetMap {
        // An absent menu becomes an empty list, so a router without a given menu (for example no
        // wifi package) yields no rows instead of an error, and the tables list above is never
        // enforced.
        fun tb(path: String) = t[path] ?: emptyList()

        val ifaces = tb("/interface")
        val bridgeP = tb("/interface/bridge/port")
        val addrs = tb("/ip/address")
        // Only default routes are kept, so any other route plays no part in finding the uplink.
        val routes = tb("/ip/route").filter { it["dst-address"] == "0.0.0.0/0" }
        val dhcpClient = tb("/ip/dhcp-client")
        val pppoe = tb("/interface/pppoe-client")
        // The wireless and wifi tables are joined so that both radio packages share one list for
        // the review and the Wi-Fi section.
        val radios = tb("/interface/wireless") + tb("/interface/wifi")
        val hotspots = tb("/ip/hotspot")
        val warnings = mutableListOf<String>()
        val sections = mutableListOf<NetSection>()

        // Address rows with no address field are dropped, and the result keeps table order, so
        // several addresses on one interface show up comma-joined.
        fun addressesOf(name: String): List<String> =
            addrs.filter { it["interface"] == name }.mapNotNull { it["address"] }

        // An interface name missing from the table counts as not running, the same as a link that
        // is down.
        fun isRunning(name: String): Boolean =
            ifaces.firstOrNull { it["name"] == name }?.let { yes(it["running"]) } ?: false

        // ── Internet (WAN) ───────────────────────────────────────────
        val defaultRoute = routes.firstOrNull { yes(it["active"]) }
        // Interface de sortie, de la source la plus précise à la moins précise :
        //   1. `immediate-gw` (`passerelle%interface`) ;
        //   2. `gateway` quand il porte un nom d'interface et non une adresse ;
        //   3. `gateway-status` (`… reachable via interface`).
        // Sinon, l'interface d'un DHCP client lié donne la réponse.
        val uplinkIface = defaultRoute?.get("immediate-gw")?.substringAfter('%', "")
            ?.ifBlank { null }
            ?: defaultRoute?.get("gateway")
                ?.takeIf { it.isNotBlank() && !it.first().isDigit() }
            ?: defaultRoute?.get("gateway-status")
                ?.substringAfter(" via ", "")?.substringBefore(' ')
                ?.ifBlank { null }
            ?: dhcpClient.firstOrNull { it["status"] == "bound" }?.get("interface")

        val wanRows = mutableListOf<NetRow>()
        // Partage : une règle masquerade active, quelle que soit l'interface.
        val nat = tb("/ip/firewall/nat")
            .any { it["action"] == "masquerade" && !yes(it["disabled"]) }
        if (uplinkIface != null) {
            // A PPPoE entry is matched by its own name, because the route leaves through the PPPoE
            // interface itself, while a DHCP client is matched by the interface it runs on.
            val pppoeHit = pppoe.firstOrNull { it["name"] == uplinkIface }
            val dhcpHit = dhcpClient.firstOrNull { it["interface"] == uplinkIface }
            val linkOn = isRunning(uplinkIface)
            wanRows += NetRow(
                "Interface",
                uplinkIface + if (linkOn) " · lien actif" else " · lien coupé",
                if (linkOn) NetState.OK else NetState.BAD,
            )
            // PPPoE wins over DHCP, and when neither matches, the uplink is described by its
            // static addresses, or "—" if it has none.
            wanRows += when {
                pppoeHit != null -> NetRow(
                    "Mode",
                    "PPPoE (${pppoeHit["user"].orEmpty()}) sur ${pppoeHit["interface"].orEmpty()}",
                    if (yes(pppoeHit["running"])) NetState.OK else NetState.WARN,
                )
                dhcpHit != null -> NetRow(
                    "Mode",
                    "DHCP client · ${dhcpHit["status"].orEmpty()} · ${dhcpHit["address"].orEmpty()}",
                    if (dhcpHit["status"] == "bound") NetState.OK else NetState.WARN,
                )
                else -> NetRow("Mode", "adresse fixe ${addressesOf(uplinkIface).joinToString().ifBlank { "—" }}")
            }
            // substringBefore('%') strips any interface suffix; the verdict is always OK, even
            // when no route exists and the gateway shows as "—".
            wanRows += NetRow("Passerelle FAI", (defaultRoute?.get("gateway") ?: "—").substringBefore('%'), NetState.OK)
        } else {
            // Reached only when no active default route names an interface and no DHCP client is
            // bound.
            wanRows += NetRow("Route par défaut", "aucune route active vers Internet", NetState.BAD)
            warnings += "aucune route Internet active"
        }
        wanRows += NetRow(
            "Partage (NAT masquerade)",
            if (nat) "actif" else "absent : les clients n'auront pas Internet",
            if (nat) NetState.OK else NetState.BAD,
        )
        // The NAT check ignores the out-interface, so a masquerade rule on any interface is enough
        // to count as sharing.
        if (!nat) warnings += "pas de NAT masquerade"

        tb("/ip/dns").firstOrNull()?.let { d ->
            val servers = listOf(d["servers"], d["dynamic-servers"])
                .filter { !it.isNullOrBlank() }.joinToString(", ")
            val relay = if (yes(d["allow-remote-requests"])) " · relais pour le réseau local" else ""
            wanRows += NetRow(
                "DNS",
                (servers.ifBlank { "aucun serveur" }) + relay,
                if (servers.isBlank()) NetState.BAD else NetState.OK,
            )
        }
        // A null dnsOk means resolution was not tested, so neither a row nor a warning is added.
        if (dnsOk != null) {
            wanRows += NetRow(
                "Résolution des noms",
                if (dnsOk) "fonctionne" else "EN PANNE : pas de portail sur les téléphones, pas de téléchargement",
                if (dnsOk) NetState.OK else NetState.BAD,
            )
            if (!dnsOk) warnings += "le routeur ne résout pas les noms (DNS) : utilisez « Réparer le DNS »"
        }
        sections += NetSection("Internet (WAN)", "wan", wanRows)

        // ── Un bloc par réseau local ─────────────────────────────────
        val pools = tb("/ip/pool")
        val dhcpServers = tb("/ip/dhcp-server")
        val leases = tb("/ip/dhcp-server/lease")

        // One section per bridge in table order; a bridge row with no name is skipped entirely.
        for (b in tb("/interface/bridge")) {
            val bname = b["name"] ?: continue
            val rows = mutableListOf<NetRow>()

            // Une « bridge-port » vide : le réseau existe, rien n'y est câblé.
            val membres = bridgeP.filter { it["bridge"] == bname }
            rows += NetRow(
                "Ports",
                membres.joinToString { m ->
                    val p = m["interface"].orEmpty()
                    // A filled dot marks a running port and a hollow one anything else, including
                    // a port whose interface is absent from /interface.
                    p + if (isRunning(p)) " ●" else " ○"
                }.ifBlank { "aucun port" },
                if (membres.isEmpty()) NetState.WARN else NetState.OK,
            )

            val adresses = addressesOf(bname)
            rows += NetRow(
                "Adresse du routeur",
                adresses.joinToString().ifBlank { "aucune" },
                if (adresses.isEmpty()) NetState.WARN else NetState.OK,
            )

            // auto-mac=false : l'adresse MAC du pont est fixée.
            val figee = b["auto-mac"] == "false"
            rows += NetRow("MAC", (b["mac-address"] ?: "—") + if (figee) " (figée)" else "")

            // Each DHCP server bound to this bridge gets its own row; its range comes from the
            // pool named by address-pool (empty if none matches), and devices are counted by
            // leases whose server equals its name.
            for (srv in dhcpServers.filter { it["interface"] == bname }) {
                val plage = pools.firstOrNull { it["name"] == srv["address-pool"] }
                    ?.get("ranges").orEmpty()
                val nbLeases = leases.count { it["server"] == srv["name"] }
                val off = yes(srv["disabled"])
                rows += NetRow(
                    "DHCP « ${srv["name"]} »",
                    "plage $plage · bail ${srv["lease-time"].orEmpty()} · $nbLeases appareil(s)" +
                        if (off) " · DÉSACTIVÉ" else "",
                    if (off) NetState.BAD else NetState.OK,
                )
            }
            for (h in hotspots.filter { it["interface"] == bname }) {
                val prof = tb("/ip/hotspot/profile").firstOrNull { it["name"] == h["profile"] }
                val portail = prof?.get("dns-name").orEmpty().ifBlank { prof?.get("hotspot-address").orEmpty() }
                val pages = prof?.get("html-directory").orEmpty().ifBlank { "—" }
                val login = prof?.get("login-by").orEmpty()
                val off = yes(h["disabled"])
                rows += NetRow(
                    "Hotspot « ${h["name"]} »",
                    "portail http://$portail · pages $pages · $login" +
                        if (off) " · DÉSACTIVÉ" else "",
                    if (off) NetState.BAD else NetState.OK,
                )
            }
            sections += NetSection("Pont $bname", "bridge", rows)
        }

        // ── Ports libres ou attribués à part ─────────────────────────
        val portRows = ifaces
            .filter { it["type"] == "ether" || it["type"] == "sfp" }
            .map { ifc ->
                val n = ifc["name"].orEmpty()
                // Only the first bridge that lists the port is shown.
                val dansUnPont = bridgeP.firstOrNull { it["interface"] == n }?.get("bridge")
                // Role precedence is WAN, then bridge membership, then own address; for example,
                // an uplink port that is also a bridge port shows as WAN.
                val role = when {
                    n == uplinkIface || pppoe.any { it["interface"] == n } || dhcpClient.any { it["interface"] == n } -> "Internet (WAN)"
                    dansUnPont != null -> "réseau local ($dansUnPont)"
                    addressesOf(n).isNotEmpty() -> "adresse propre ${addressesOf(n).joinToString()}"
                    else -> "libre"
                }
                // A disabled port is labelled as disabled in place of its cable state, yet the
                // verdict follows only the running flag: OK when running, INFO otherwise.
                val cabled = isRunning(n)
                NetRow(
                    n,
                    role + if (yes(ifc["disabled"])) " · désactivé" else if (cabled) " · câble branché" else " · pas de câble",
                    if (cabled) NetState.OK else NetState.INFO,
                )
            }
        // The section is left out when the router reports no ether or sfp interfaces.
        if (portRows.isNotEmpty()) sections += NetSection("Ports", "ports", portRows)

        // ── Revue du portail ─────────────────────────────────────────
        val review = RouterAutoSetup.reviewHotspot(
            lan, gatewayIp,
            hotspots,
            tb("/ip/hotspot/profile"),
            tb("/interface/bridge"),
            bridgeP, addrs, radios, dhcpServers,
        )

        // ── Wi-Fi ────────────────────────────────────────────────────
        if (radios.isNotEmpty()) {
            val secProfiles = tb("/interface/wireless/security-profiles")
            val clients = tb("/interface/wireless/registration-table") +
                tb("/interface/wifi/registration-table")
            val rows = radios.map { r ->
                val rname = r["name"].orEmpty()
                // The SSID is read from the wireless field or else from the wifi package's
                // configuration.ssid.
                val ssid = r["ssid"] ?: r["configuration.ssid"] ?: "—"
                // Le chiffrement se lit d'abord sur l'interface elle-même ;
                // à défaut, dans le profil de sécurité (`wireless`).
                val chiffree = r["security.authentication-types"]?.isNotBlank()
                    ?: secProfiles.firstOrNull { it["name"] == (r["security-profile"] ?: "default") }
                        ?.let { it["mode"] != "none" }
                // Band falls back across the fields of the two radio packages, and ends empty when
                // none is present.
                val bande = r["band"] ?: r["configuration.band"] ?: r["channel.band"].orEmpty()
                val nb = clients.count { it["interface"] == rname }
                // Couverture PAR radio : directement, ou via le pont qui la contient.
                val couverts = hotspots.mapNotNull { it["interface"] }.toSet()
                // A radio counts as covered when it is itself a hotspot interface or its first
                // bridge is; a radio in no bridge gives null, which is never in the set.
                val portail = rname in couverts || (bridgeP.firstOrNull { it["interface"] == rname }?.get("bridge") in couverts)
                // chiffree is null when the interface has no authentication-types field and no
                // security profile matches, including the implied "default" one.
                val chiffrEtat = when (chiffree) {
                    true -> "protégé"
                    false -> "ouvert"
                    null -> "?" // lecture impossible : on n'affirme pas
                }
                val off = yes(r["disabled"])
                // The verdict is BAD when disabled, WARN when portals exist but this radio has
                // none, and OK otherwise.
                NetRow(
                    rname,
                    "« $ssid » · $chiffrEtat $bande" +
                        "· $nb client(s)" +
                        // L'état PAR PORTAIL, seulement s'il y a un portail.
                        (if (hotspots.isNotEmpty()) { if (portail) " · portail ✓" else " · SANS portail" } else "") +
                        if (off) " · désactivé" else "",
                    if (off) NetState.BAD else if (hotspots.isNotEmpty() && !portail) NetState.WARN else NetState.OK,
                )
            }
            sections += NetSection("Wi-Fi", "wifi", rows)
        }

        // ── Forfaits et expiration ───────────────────────────────────
        val profils = tb("/ip/hotspot/user/profile")
        // Shown when any hotspot exists or there is more than one user profile, so a router with
        // only the default profile and no portal gets no plans section.
        if (hotspots.isNotEmpty() || profils.size > 1) {
            // The expiry guard is found only by the exact scheduler name "jpc-guard".
            val gardien = tb("/system/scheduler").firstOrNull { it["name"] == "jpc-guard" }
            // The default profile is left out; any non-blank on-login script counts as automatic
            // expiry, without checking what it does.
            val rows = profils.filter { it["name"] != "default" }.map { p ->
                val auto = (p["on-login"].orEmpty()).isNotBlank()
                NetRow(
                    p["name"].orEmpty(),
                    "vitesse ${p["rate-limit"].orEmpty().ifBlank { "illimitée" }} · ${p["shared-users"].orEmpty()} appareil(s)" +
                        if (auto) " · expiration auto" else " · sans expiration",
                    if (auto) NetState.OK else NetState.WARN,
                )
            }
            val moteur = when {
                gardien == null -> "absent"
                yes(gardien["disabled"]) -> "désactivé"
                else -> "actif (toutes les ${gardien["interval"].orEmpty()})"
            }
            // The guard row is OK only when the entry exists and is not disabled; the
            // connected-client count is the number of rows in /ip/hotspot/active.
            val extra = listOf(
                NetRow("Gardien d'expiration", moteur, if (gardien != null && !yes(gardien["disabled"])) NetState.OK else NetState.WARN),
                NetRow("Clients connectés au portail", "${tb("/ip/hotspot/active").size}"),
            )
            sections += NetSection("Forfaits et expiration", "plans", rows + extra)
        }

        // Review warnings come after those from the sections, and the missing-portal warning comes
        // after them.
        warnings += review.warnings
        if (hotspots.isEmpty()) warnings += "aucun portail (hotspot) installé"

        // distinct removes repeated warnings while keeping their first-seen order, and only the
        // number of review fixes is carried into the map, not the fixes themselves.
        return NetMap(
            sections,
            warnings.distinct(),
            review.fixes.size,
        )
    }

}
