/*
 * Router setup: the audit reads what the wizard starts from (identity, board, version, LAN address,
 * WAN, ports, Wi-Fi name, device mode and the features that mode blocks) from the router's tables.
 * reviewHotspot checks the portals in tables already read; repairDns sets the router's DNS servers.
 */
package com.obtelin.ticket.data.setup

import com.obtelin.ticket.data.routeros.RouterOsClient

object RouterAutoSetup {
    /** Un port physique ou radio du routeur. */
    data class Port(val name: String, val type: String, val running: Boolean) {
        val isWireless: Boolean get() = type == "wlan" || type == "wifi"
    }

    /** État du routeur au moment de l'analyse. */
    data class Audit(
        val identity: String,
        val board: String,
        val version: String,
        /** Adresse du réseau local (`192.168.88.1/24`), null s'il n'y en a pas. */
        val lanAddress: String?,
        /** Interface d'arrivée Internet, null si introuvable. */
        val wan: String?,
        val ports: List<Port>,
        /** Réseaux vus sur l'interface WAN (`192.168.1.0/24`). */
        val wanNetworks: List<String>,
        /** Pont qui porte le WAN, et son port physique. */
        val wanBridge: String?,
        val wanBridgePort: String?,
        val ssid: String,
        /** Mode appareil (RouterOS 7) ; vide s'il n'existe pas. */
        val deviceMode: String,
        /** Fonctions que ce mode bloque (`hotspot`, `scheduler`…). */
        val blockedFeatures: Set<String>,
    )

    /** Options de l'assistant (remplies par ses pages). */
    enum class WanMode { DHCP, STATIC, PPPOE }
    enum class WifiSecurity { OPEN, WPA, KEEP }

    /** Ce que l'assistant appliquera ; [bridgePorts] null = ports du pont laissés automatiques. */
    data class Options(
        val identity: String = "",
        val gateway: String = "192.168.88.1",
        val hotspot: Boolean = true,
        val wan: String? = null,
        val wanMode: WanMode = WanMode.DHCP,
        val staticAddress: String = "",
        val staticGateway: String = "",
        val pppoeUser: String = "",
        val pppoePassword: String = "",
        val poolStart: String = "",
        val poolEnd: String = "",
        val bridgePorts: Set<String>? = null,
        val ssid: String = "",
        val wifiSecurity: WifiSecurity = WifiSecurity.OPEN,
        val wifiKey: String = "",
        val dnsName: String = "",
        val timezone: String = "Africa/Lubumbashi",
        val dnsServers: String = "1.1.1.1,8.8.8.8",
    )

    /** Nom de portail valide : au moins deux étiquettes a-z0-9- séparées par des points, pas une adresse IP. */
    fun validPortalDomain(name: String): Boolean =
        Regex("^[a-z0-9]([a-z0-9-]*[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]*[a-z0-9])?)+$").matches(name) &&
            !Regex("^[0-9.]+$").matches(name)

    /** Plage DHCP par défaut du /24 de la passerelle : .10 à .254. */
    fun defaultPool(gw: String): Pair<String, String> = gw.substringBeforeLast('.').let { "$it.10" to "$it.254" }

    data class Step(val id: String, val title: String, val status: StepStatus = StepStatus.PENDING, val detail: String = "")

    enum class StepStatus { PENDING, RUNNING, DONE, FAILED, SKIPPED }

    /** Analyse le routeur ; une table illisible compte comme vide. */
    /** Mode appareil « complet » selon la version : « advanced » depuis RouterOS 7.17, sinon « enterprise ». */
    fun fullModeName(version: String): String {
        val v = Regex("""(\d+)\.(\d+)""").find(version)?.destructured?.let { (a, b) -> a.toInt() to b.toInt() } ?: (0 to 0)
        return if (v.first > 7 || (v.first == 7 && v.second >= 17)) "advanced" else "enterprise"
    }

    /** Revue du portail : ce qui cloche ([warnings]) et, pour chaque point, sa correction ([fixes]). */
    data class HotspotReview(val warnings: List<String>, val fixes: List<String>)

    /**
     * Revue des portails actifs d'après les tables lues ; [lan] (l'interface attendue du portail)
     * et [gatewayIp] (son adresse) ne sont vérifiés que s'ils sont donnés.
     */
    fun reviewHotspot(
        lan: String?, gatewayIp: String?,
        hotspots: List<Map<String, String>>, profiles: List<Map<String, String>>,
        bridges: List<Map<String, String>>, bridgePorts: List<Map<String, String>>,
        addrs: List<Map<String, String>>, radios: List<Map<String, String>>, dhcpServers: List<Map<String, String>>,
    ): HotspotReview {
        val warnings = mutableListOf<String>(); val fixes = mutableListOf<String>()
        fun issue(w: String, fix: String) { warnings += w; fixes += fix }
        for (h in hotspots.filter { it["disabled"] != "true" }) {
            val iface = h["interface"].orEmpty(); val name = h["name"].orEmpty()
            val ips = addrs.filter { it["interface"] == iface && it["disabled"] != "true" }.mapNotNull { it["address"]?.substringBefore('/') }
            if (lan != null && iface != lan) issue("le portail « $name » est sur $iface et non sur $lan", "placer le portail « $name » sur $lan")
            if (ips.isEmpty()) issue("$iface (portail « $name ») n'a pas d'adresse IP", "donner une adresse IP à $iface")
            else if (gatewayIp != null && gatewayIp !in ips) issue("$iface n'a pas l'adresse $gatewayIp attendue", "ajouter l'adresse $gatewayIp à $iface")
            if (dhcpServers.none { it["interface"] == iface && it["disabled"] != "true" })
                issue("aucun serveur DHCP actif sur $iface : les clients du portail n'auront pas d'adresse", "ajouter un serveur DHCP sur $iface")
            val prof = profiles.firstOrNull { it["name"] == h["profile"] }
            val hsAddr = prof?.get("hotspot-address").orEmpty()
            if (prof == null) issue("le profil « ${h["profile"].orEmpty()} » du portail « $name » est introuvable", "rendre au portail « $name » un profil existant")
            else if (hsAddr.isNotBlank() && ips.isNotEmpty() && hsAddr !in ips) issue("le profil « ${prof["name"]} » annonce l'adresse $hsAddr, absente de $iface", "régler l'adresse du portail sur ${ips.first()}")
            // A radio escapes a bridge portal unless it is a port of that bridge or carries a portal itself.
            if (bridges.any { it["name"] == iface }) radios.filter { r ->
                r["disabled"] != "true" && bridgePorts.none { it["interface"] == r["name"] && it["bridge"] == iface } && hotspots.none { it["interface"] == r["name"] }
            }.forEach { r -> issue("la radio ${r["name"]} n'est pas dans le pont du portail ($iface) : son Wi-Fi échappe au portail", "ajouter ${r["name"]} au pont $iface") }
        }
        return HotspotReview(warnings, fixes)
    }

    /** Répare la résolution des noms : serveurs [servers] (1.1.1.1,8.8.8.8 si vide), relais pour le réseau local, cache vidé. */
    suspend fun repairDns(client: RouterOsClient, servers: String): String {
        val s = servers.filterNot(Char::isWhitespace).ifBlank { "1.1.1.1,8.8.8.8" }
        client.call("/ip/dns/set", mapOf("servers" to s, "allow-remote-requests" to "yes")).getOrThrow()
        client.call("/ip/dns/cache/flush").getOrThrow()
        return "DNS réparé : serveurs $s, relais pour le réseau local, cache vidé"
    }

    suspend fun audit(client: RouterOsClient): Audit {
        suspend fun table(p: String) = client.listTable(p).getOrDefault(emptyList())
        val res = table("/system/resource").firstOrNull().orEmpty()
        val ifaces = table("/interface")
        val addresses = table("/ip/address")
        val wanList = table("/interface/list/member").firstOrNull { it["list"] == "WAN" }?.get("interface")
        val wan = wanList ?: table("/ip/dhcp-client").firstOrNull()?.get("interface")
        val wanBridge = wan?.takeIf { w -> ifaces.any { it["name"] == w && it["type"] == "bridge" } }
        val mode = table("/system/device-mode").firstOrNull().orEmpty()
        fun network(a: Map<String, String>) = a["network"]?.let { n -> n + "/" + a["address"].orEmpty().substringAfter('/', "32") }
        return Audit(
            identity = table("/system/identity").firstOrNull()?.get("name").orEmpty(),
            board = res["board-name"].orEmpty(),
            version = res["version"].orEmpty().substringBefore(' '),
            lanAddress = addresses.filter { it["interface"] != wan && it["disabled"] != "true" }
                .sortedByDescending { it["comment"].orEmpty().contains("defconf") }.firstOrNull()?.get("address"),
            wan = wan,
            ports = ifaces.filter { it["type"] in setOf("ether", "wlan", "wifi") }
                .map { Port(it["name"].orEmpty(), it["type"].orEmpty(), it["running"] == "true") },
            wanNetworks = addresses.filter { it["interface"] == wan }.mapNotNull { network(it) },
            wanBridge = wanBridge,
            wanBridgePort = wanBridge?.let { b -> table("/interface/bridge/port").firstOrNull { it["bridge"] == b }?.get("interface") },
            ssid = (table("/interface/wireless") + table("/interface/wifi"))
                .firstNotNullOfOrNull { (it["ssid"] ?: it["configuration.ssid"])?.ifBlank { null } }.orEmpty(),
            deviceMode = mode["mode"].orEmpty(),
            blockedFeatures = mode.filterValues { it == "false" || it == "no" }.keys,
        )
    }
}
