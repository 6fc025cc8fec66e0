/*
 * Router setup: the audit reads what the wizard starts from (identity, board, version, LAN address,
 * WAN, ports, Wi-Fi name, device mode and the features that mode blocks) from the router's tables.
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
    class Options

    data class Step(val id: String, val title: String, val status: StepStatus = StepStatus.PENDING, val detail: String = "")

    enum class StepStatus { PENDING, RUNNING, DONE, FAILED, SKIPPED }

    /** Analyse le routeur ; une table illisible compte comme vide. */
    /** Mode appareil « complet » selon la version : « advanced » depuis RouterOS 7.17, sinon « enterprise ». */
    fun fullModeName(version: String): String {
        val v = Regex("""(\d+)\.(\d+)""").find(version)?.destructured?.let { (a, b) -> a.toInt() to b.toInt() } ?: (0 to 0)
        return if (v.first > 7 || (v.first == 7 && v.second >= 17)) "advanced" else "enterprise"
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
