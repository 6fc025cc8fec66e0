/*
 * The setup run behind SetupEngine.run: its steps in order (backup, identity, WAN, LAN, Wi-Fi, DNS,
 * clock, Internet check and repair, hotspot, plans, portal, admin password, reboot, speed test), each
 * written on the router's tables through the API, WAN, LAN and reboot being critical; and what it
 * leans on: the commissioning report file, the zone's plans, the wait for the router after its reboot
 * (same address, else found again on the LAN by its MACs) and the speed test read on the WAN.
 */
package com.obtelin.setup

import com.obtelin.ticket.data.setup.RouterAutoSetup
import com.obtelin.ticket.data.setup.RouterAutoSetup.WanMode
import com.obtelin.ticket.data.setup.RouterAutoSetup.WifiSecurity
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

private const val HS_PROFILE = "obtelin"

/** La première ligne de [path] qui répond à [match] reçoit [row], sinon [row] est ajoutée. */
private suspend fun SetupEngine.upsert(path: String, row: Map<String, String>, match: (Map<String, String>) -> Boolean) {
    val id = client.listTable(path).getOrThrow().firstOrNull(match)?.get(".id")
    if (id != null) client.setRow(path, id, row).getOrThrow() else client.addRow(path, row).getOrThrow()
}

/**
 * Runs the steps in the order of the list below, reporting each change through onChange, and
 * returns the step list whether or not the run was stopped. WAN, LAN and reboot are marked
 * critical. For the WAN interface, the options win over the audit: o.wan, then a.wan, then
 * "ether1".
 */
internal suspend fun SetupEngine.runSetup(
    a: RouterAutoSetup.Audit, o: RouterAutoSetup.Options, extras: SetupEngine.Extras,
    onChange: (List<RouterAutoSetup.Step>) -> Unit,
): List<RouterAutoSetup.Step> {
    // Cleared first, so a speed result from an earlier run cannot show through when the speed step
    // is skipped or fails.
    lastSpeed = null
    val wan = o.wan ?: a.wan ?: "ether1"
    // The keys are the ids used by run, skip, note and skipRest below, and the list follows the
    // run order.
    val t = StepTrack(listOf(
        "backup" to "Sauvegarde « obtelin-setup »", "identity" to "Nom du routeur", "wan" to "Internet ($wan)",
        "lan" to "Réseau local et DHCP", "wifi" to "Wi-Fi", "dns" to "Serveurs DNS", "clock" to "Date et heure",
        "internet" to "Vérification d'Internet", "hotspot" to "Portail hotspot", "plans" to "Forfaits",
        "portal" to "Page du portail", "password" to "Mot de passe admin", "reboot" to "Redémarrage", "speed" to "Test de débit",
    ), onChange)
    // Mutable holder handed to the internet step and read again after the reboot. It stays null if
    // that step never fills it.
    val net = Ref.ObjectRef<InternetCheck?>()
    try {
        // Runs before any table is touched. The backup is saved unencrypted under a fixed name.
        t.run("backup") {
            client.runCommand("/system/backup/save", mapOf("name" to "obtelin-setup", "dont-encrypt" to "yes")).getOrThrow()
            "obtelin-setup.backup gardée sur le routeur"
        }
        // A blank identity leaves the router's name alone. Otherwise the trimmed value is written
        // and also shown as the step's result.
        if (o.identity.isBlank()) t.skip("identity", "inchangé")
        else t.run("identity") { client.call("/system/identity/set", mapOf("name" to o.identity.trim())).getOrThrow(); o.identity.trim() }
        t.run("wan", critical = true) { setupWan(o, wan) }
        t.run("lan", critical = true) { setupLan(a, o, wan) }
        t.run("wifi") { setupWifi(o) }
        t.run("dns") {
            val servers = o.dnsServers.filterNot(Char::isWhitespace).ifBlank { "1.1.1.1,8.8.8.8" }
            // Remote requests are allowed so LAN clients can resolve through the router, which
            // setupLan hands out as their DNS server.
            client.call("/ip/dns/set", mapOf("servers" to servers, "allow-remote-requests" to "yes")).getOrThrow()
            "serveurs $servers, relais pour le réseau local"
        }
        t.run("clock") { runFixClock(o) }
        t.run("internet") { runInternetRepair(o, a, net) }
        // Each optional step is skipped with its reason when not asked for. A password made only
        // of spaces still counts as non-empty and is applied.
        if (o.hotspot) t.run("hotspot") { setupHotspot(a, o, extras) } else t.skip("hotspot", "non demandé")
        if (extras.zone.plans.isNotEmpty()) t.run("plans") { applyZonePlans(extras) } else t.skip("plans", "aucun forfait choisi")
        if (extras.zone.portal != null || extras.zone.usesFolder) t.run("portal") { deployPortalOrFolder(extras) } else t.skip("portal", "page du routeur conservée")
        if (extras.adminPassword.isNotEmpty()) t.run("password") { updateAdminPassword(extras) } else t.skip("password", "inchangé")
        t.run("reboot", critical = true) {
            // The reboot is started without waiting on its reply. The step succeeds only if
            // awaitRouter returns true; otherwise check throws with the message.
            client.runDetached("/system/reboot").getOrThrow()
            check(awaitRouter()) { "le routeur ne répond plus depuis son redémarrage" }
            "redémarré et reconnecté"
        }
        // The speed test runs only if the internet step left a result whose ok is true. Both null
        // and false skip it.
        if (net.element?.ok != true) t.skip("speed", "pas d'Internet")
        else t.run("speed") {
            // Every reading is stored in lastSpeed. The live note appears only while measuring
            // with a known rate, e.g. 42.37 shows "42.4 Mb/s…".
            measureSpeed { r -> lastSpeed = r; if (r.measuring) r.downloadMbps?.let { t.note("speed", "%.1f Mb/s…".format(it)) } }
        }
    } catch (e: StopSteps) {
        // Only StopSteps is caught here: every step not yet done is marked skipped with one
        // reason. Other exceptions leave runSetup.
        t.skipRest("non appliqué : une étape essentielle a échoué")
    }
    return t.steps
}

/**
 * Configures the WAN for the chosen mode, then makes it a member of the WAN interface list.
 * Invalid input fails through require with its message before anything is written.
 */
private suspend fun SetupEngine.setupWan(o: RouterAutoSetup.Options, wan: String): String {
    // DHCP clients on the WAN port are read once. noDhcp disables them for static and PPPoE, so
    // only the chosen method stays enabled there.
    val dhcp = client.listTable("/ip/dhcp-client").getOrThrow().filter { it["interface"] == wan }
    suspend fun noDhcp() = dhcp.forEach { client.setRow("/ip/dhcp-client", it.getValue(".id"), mapOf("disabled" to "yes")).getOrThrow() }
    val done = when (o.wanMode) {
        WanMode.DHCP -> {
            // Enables or adds a client on the WAN port. Static addresses or routes left by another
            // mode are not removed.
            upsert("/ip/dhcp-client", mapOf("interface" to wan, "disabled" to "no")) { it["interface"] == wan }
            "DHCP sur $wan"
        }
        WanMode.STATIC -> {
            require(isIp(o.staticAddress.substringBefore('/')) && '/' in o.staticAddress && isIp(o.staticGateway)) {
                "adresse fixe (ex. 10.0.0.2/24) ou passerelle invalide"
            }
            noDhcp()
            // Only non-dynamic rows match, so addresses and default routes handed out by DHCP are
            // never overwritten.
            upsert("/ip/address", mapOf("address" to o.staticAddress, "interface" to wan)) { it["interface"] == wan && it["dynamic"] != "true" }
            upsert("/ip/route", mapOf("dst-address" to "0.0.0.0/0", "gateway" to o.staticGateway)) { it["dst-address"] == "0.0.0.0/0" && it["dynamic"] != "true" }
            "IP fixe ${o.staticAddress} via ${o.staticGateway} sur $wan"
        }
        WanMode.PPPOE -> {
            require(o.pppoeUser.isNotBlank()) { "identifiant PPPoE manquant" }
            noDhcp()
            // Matching on interface means an existing PPPoE client on the WAN port is renamed to
            // pppoe-out1, the name the list member below relies on.
            upsert("/interface/pppoe-client", mapOf("name" to "pppoe-out1", "interface" to wan, "user" to o.pppoeUser,
                "password" to o.pppoePassword, "add-default-route" to "yes", "use-peer-dns" to "yes", "disabled" to "no")) { it["interface"] == wan }
            "PPPoE « ${o.pppoeUser} » sur $wan"
        }
    }
    // The list is created only when missing. The NAT rule added in setupHotspot targets
    // out-interface-list WAN.
    if (client.listTable("/interface/list").getOrThrow().none { it["name"] == "WAN" }) client.addRow("/interface/list", mapOf("name" to "WAN")).getOrThrow()
    // Only the first WAN member is repointed, so rerunning never adds a second member.
    upsert("/interface/list/member", mapOf("list" to "WAN", "interface" to if (o.wanMode == WanMode.PPPOE) "pppoe-out1" else wan)) { it["list"] == "WAN" }
    return done
}

/**
 * Builds the LAN on the first bridge found, or on a new one named "bridge". Ports come first, then
 * the /24 address, the pool, the DHCP server and its network, all keyed on that bridge name.
 */
private suspend fun SetupEngine.setupLan(a: RouterAutoSetup.Audit, o: RouterAutoSetup.Options, wan: String): String {
    val gw = o.gateway.trim()
    require(isIp(gw)) { "passerelle du réseau local invalide : $gw" }
    // The chosen ports, else every audited port, always minus the WAN. E.g. ether1–ether5 with WAN
    // ether1 gives ether2–ether5.
    val ports = (o.bridgePorts ?: a.ports.map { it.name }.toSet()) - wan
    val bridge = client.listTable("/interface/bridge").getOrThrow().firstOrNull()?.get("name")
        ?: "bridge".also { client.addRow("/interface/bridge", mapOf("name" to it)).getOrThrow() }
    val current = client.listTable("/interface/bridge/port").getOrThrow().filter { it["dynamic"] != "true" }
    // Removes this bridge's unwanted ports and the WAN port from any bridge, then adds the missing
    // ones. E.g. bridge has ether1, ether2; wanted ether2, ether3; WAN ether1: ether1 is removed
    // and ether3 added.
    current.filter { (it["bridge"] == bridge && it["interface"] !in ports) || it["interface"] == wan }
        .forEach { client.removeRow("/interface/bridge/port", it.getValue(".id")).getOrThrow() }
    (ports - current.filter { it["bridge"] == bridge }.mapNotNull { it["interface"] }.toSet())
        .forEach { client.addRow("/interface/bridge/port", mapOf("interface" to it, "bridge" to bridge)).getOrThrow() }
    val net = gw.substringBeforeLast('.') + ".0"
    upsert("/ip/address", mapOf("address" to "$gw/24", "network" to net, "interface" to bridge)) { it["interface"] == bridge && it["dynamic"] != "true" }
    // Each blank bound is replaced on its own by the matching end of defaultPool(gw).
    val (start, end) = RouterAutoSetup.defaultPool(gw).let { o.poolStart.ifBlank { it.first } to o.poolEnd.ifBlank { it.second } }
    // Keeps the pool name already used by this bridge's DHCP server, unless it is blank or
    // "static-only"; otherwise "dhcp-lan".
    val pool = client.listTable("/ip/dhcp-server").getOrThrow().firstOrNull { it["interface"] == bridge }?.get("address-pool")
        ?.takeIf { it.isNotBlank() && it != "static-only" } ?: "dhcp-lan"
    upsert("/ip/pool", mapOf("name" to pool, "ranges" to "$start-$end")) { it["name"] == pool }
    upsert("/ip/dhcp-server", mapOf("interface" to bridge, "address-pool" to pool, "disabled" to "no")) { it["interface"] == bridge }
    val oldGw = a.lanAddress?.substringBefore('/')
    // A row matches either by the audited old gateway or by the new network, so moving the LAN to
    // another subnet updates the old row instead of adding one.
    upsert("/ip/dhcp-server/network", mapOf("address" to "$net/24", "gateway" to gw, "dns-server" to gw)) { it["gateway"] == oldGw || it["address"] == "$net/24" }
    return "$bridge : ${ports.sorted().joinToString()} · $gw/24 · DHCP $start → $end"
}

/**
 * Handles both the legacy wireless table and the newer wifi table. A failed listing counts as an
 * empty table, so a router with only one of them still works.
 */
private suspend fun SetupEngine.setupWifi(o: RouterAutoSetup.Options): String {
    // The WPA key is checked before any write.
    if (o.wifiSecurity == WifiSecurity.WPA) require(o.wifiKey.length >= 8) { "clé Wi-Fi : 8 caractères minimum" }
    val legacy = client.listTable("/interface/wireless").getOrDefault(emptyList())
    val wifi = client.listTable("/interface/wifi").getOrDefault(emptyList())
    if (legacy.isEmpty() && wifi.isEmpty()) return "aucune radio sur ce routeur"
    val ssid = o.ssid.trim()
    // On legacy radios, security is set through the "default" security profile, which is created
    // or updated. KEEP leaves the profile untouched.
    if (legacy.isNotEmpty() && o.wifiSecurity != WifiSecurity.KEEP) upsert("/interface/wireless/security-profiles",
        mapOf("name" to "default") + if (o.wifiSecurity == WifiSecurity.WPA)
            mapOf("mode" to "dynamic-keys", "authentication-types" to "wpa2-psk", "wpa2-pre-shared-key" to o.wifiKey)
        else mapOf("mode" to "none")) { it["name"] == "default" }
    legacy.forEach { r ->
        val row = buildMap { if (ssid.isNotEmpty()) put("ssid", ssid); if (o.wifiSecurity != WifiSecurity.KEEP) put("security-profile", "default") }
        // Nothing is written when there is no SSID and the security is KEEP.
        if (row.isNotEmpty()) client.setRow("/interface/wireless", r.getValue(".id"), row).getOrThrow()
    }
    wifi.forEach { r ->
        val row = buildMap {
            if (ssid.isNotEmpty()) put("configuration.ssid", ssid)
            when (o.wifiSecurity) {
                // The wifi table gets WPA2 and WPA3 with the same passphrase. OPEN empties the
                // authentication types.
                WifiSecurity.WPA -> { put("security.authentication-types", "wpa2-psk,wpa3-psk"); put("security.passphrase", o.wifiKey) }
                WifiSecurity.OPEN -> put("security.authentication-types", "")
                WifiSecurity.KEEP -> {}
            }
        }
        if (row.isNotEmpty()) client.setRow("/interface/wifi", r.getValue(".id"), row).getOrThrow()
    }
    val sec = when (o.wifiSecurity) { WifiSecurity.OPEN -> "ouvert"; WifiSecurity.WPA -> "WPA2/WPA3"; WifiSecurity.KEEP -> "sécurité inchangée" }
    // The summary counts the radios of both tables together.
    return "« ${ssid.ifBlank { "nom inchangé" }} » · $sec · ${legacy.size + wifi.size} radio(s)"
}

/**
 * Needs the bridge left by setupLan. check throws when device-mode blocks the hotspot.
 */
private suspend fun SetupEngine.setupHotspot(a: RouterAutoSetup.Audit, o: RouterAutoSetup.Options, extras: SetupEngine.Extras): String {
    check("hotspot" !in a.blockedFeatures) { "hotspot not allowed by device-mode" }
    // An empty name is allowed; the portal is then reached through the gateway address, as in the
    // returned URL.
    val dns = o.dnsName.trim().lowercase()
    require(dns.isEmpty() || RouterAutoSetup.validPortalDomain(dns)) { "adresse du portail invalide : $dns" }
    val bridge = client.listTable("/interface/bridge").getOrThrow().firstOrNull()?.get("name") ?: error("aucun pont pour le portail")
    // Reuses the DHCP server's pool on the bridge. A missing or blank pool gives "none".
    val pool = client.listTable("/ip/dhcp-server").getOrThrow().firstOrNull { it["interface"] == bridge }?.get("address-pool")?.ifBlank { null } ?: "none"
    // Cookie login is added only when the zone asks to remember clients.
    upsert("/ip/hotspot/profile", mapOf("name" to HS_PROFILE, "hotspot-address" to o.gateway, "dns-name" to dns, "html-directory" to "hotspot",
        "login-by" to if (extras.zone.remember) "http-chap,http-pap,cookie" else "http-chap,http-pap")) { it["name"] == HS_PROFILE }
    // Matching by bridge or by name keeps a single hotspot server on that bridge.
    upsert("/ip/hotspot", mapOf("name" to "hotspot1", "interface" to bridge, "address-pool" to pool, "profile" to HS_PROFILE, "disabled" to "no")) {
        it["interface"] == bridge || it["name"] == "hotspot1"
    }
    // A masquerade rule is added only when no enabled masquerade rule exists in any chain.
    if (client.listTable("/ip/firewall/nat").getOrThrow().none { it["action"] == "masquerade" && it["disabled"] != "true" })
        client.addRow("/ip/firewall/nat", mapOf("chain" to "srcnat", "action" to "masquerade", "out-interface-list" to "WAN", "comment" to "obtelin: NAT")).getOrThrow()
    return "http://${dns.ifBlank { o.gateway }} sur $bridge"
}

/** Écrit le rapport de mise en service (HTML) dans le dossier du routeur ; rend le fichier. */
fun SetupEngine.writeReport(a: RouterAutoSetup.Audit, o: RouterAutoSetup.Options, steps: List<RouterAutoSetup.Step>, speed: SpeedResult?): File {
    val host = config?.host.orEmpty()
    // The name comes from the chosen identity, else the audited identity, else the host, after
    // cleaning; if still blank, "routeur".
    val name = RouterScope.clean(o.identity.ifBlank { a.identity }.ifBlank { host }).ifBlank { "routeur" }
    // A timestamp to the second, so later reports of the same router get new files.
    val stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))
    return File(RouterScope.dir(), "rapport-$name-$stamp.html").apply { writeText(Report.html(a, o, steps, speed, host = host)) }
}

/** Forfaits de la zone (dans sa devise), devise retenue, et un ticket de test si demandé. */
suspend fun SetupEngine.applyPlans(zone: ZoneSetup): String {
    // Plans are saved in order and their names collected. If saving the currency then fails, the
    // plans already saved stay.
    val saved = zone.plans.map { p -> savePlan(p, p.profileName, zone.currency); p.name }
    Currency.save(zone.currency).getOrThrow()
    // A test ticket is made only when asked for and at least one plan exists. It uses the first
    // plan's profile with a count of 1.
    val test = zone.plans.firstOrNull()?.takeIf { zone.testVoucher }
        ?.let { generateTickets(TicketBatch(profile = it.profileName, count = 1)).firstOrNull() }
    return "${saved.size} forfait(s) : ${saved.joinToString()} (${zone.currency})" + (test?.let { " · ticket de test ${it.user}" } ?: "")
}

/**
 * Après un redémarrage : reconnexion à [SetupEngine.config] toutes les [everyMs] pendant [totalMs] ; si l'adresse
 * reste muette à mi-parcours, le routeur est cherché sur le réseau local par ses MAC et repris à sa nouvelle adresse.
 */
suspend fun SetupEngine.waitForRouter(totalMs: Long = 240_000, everyMs: Long = 3_000): Boolean {
    // Without a config there is nothing to reconnect to. The target keeps the old host and the
    // MACs before config can change.
    val cfg = config ?: return false
    val target = FreshTarget(cfg.username, cfg.password, cfg.apiPort, fingerprint?.macs.orEmpty(), fingerprint?.serial.orEmpty(), cfg.host)
    // A try succeeds only if connecting and reading the identity both work. Only then is config
    // switched to that host, so later calls use it.
    suspend fun at(host: String): Boolean = runCatching {
        val c = cfg.copy(host = host)
        client.connect(c)
        client.listTable("/system/identity").getOrThrow()
        config = c
    }.isSuccess
    val start = System.currentTimeMillis()
    var searched = false
    while (System.currentTimeMillis() - start < totalMs) {
        // Waits before each try, so the first one comes everyMs after the call. With the defaults
        // this allows at most 80 tries.
        delay(everyMs)
        if (at(target.oldHost)) return true
        // The LAN search runs at most once, after half of totalMs and only with known MACs. The
        // old host is still tried every round, and a found device must sit at a different address.
        if (!searched && target.macs.isNotEmpty() && System.currentTimeMillis() - start > totalMs / 2) {
            searched = true
            val ip = runCatching { LanDiscovery.discover() }.getOrDefault(emptyList())
                .firstOrNull { LanKit.normMac(it.mac) in target.macs && it.ip != target.oldHost }?.ip
            if (ip != null && at(ip)) return true
        }
    }
    return false
}

/**
 * Test de débit : une tâche planifiée [SPEED_TASK] télécharge depuis le routeur pendant que le trafic du WAN est lu
 * chaque seconde pendant [seconds] s ([onLive] : Mb/s, null si illisible) ; plateau, latence et pertes, tâche retirée.
 */
suspend fun SetupEngine.speedTest(seconds: Int = 12, onLive: (Double?) -> Unit): SpeedResult {
    // Lists the scheduler tasks named SPEED_TASK; a failed listing counts as none.
    suspend fun task() = client.listTable("/system/scheduler").getOrDefault(emptyList()).filter { it["name"] == SPEED_TASK }
    val wan = runCatching { internetInterface() }.getOrDefault("ether1")
    // The part of the version before the first dot is read as a number. Seven or more, or an
    // unreadable value, selects the v7 script.
    val v7 = (client.listTable("/system/resource").getOrNull()?.firstOrNull()?.get("version")?.substringBefore('.')?.toIntOrNull() ?: 7) >= 7
    return try {
        // Leftover tasks from an earlier run are removed before a new one is added.
        task().forEach { client.removeRow("/system/scheduler", it.getValue(".id")) }
        client.addRow("/system/scheduler", mapOf("name" to SPEED_TASK, "interval" to "2s", "on-event" to speedTaskScript(v7),
            "policy" to "read,write,test")).getOrElse { return SpeedResult(null, null, null, reason = "tâche de mesure refusée : ${it.message}") }
        val samples = (1..seconds).map {
            delay(1_000)
            // An unreadable sample counts as 0.0, while onLive receives null. Bits become Mb/s by
            // dividing by 1e6, so 25,000,000 gives 25.0.
            client.call("/interface/monitor-traffic", mapOf("interface" to wan, "once" to "")).getOrNull()?.firstOrNull()
                ?.get("rx-bits-per-second")?.let(::parseBits).also { b -> onLive(b?.div(1e6)) } ?: 0.0
        }
        val ping = client.pingStats("8.8.8.8", 5).getOrNull()
        val mbps = sustainedPeak(samples)?.div(1e6)
        // When sustainedPeak finds no value, the rate is null and the reason points at the WAN.
        SpeedResult(mbps, ping?.avgMs, ping?.lossPercent, reason = if (mbps == null) "aucun trafic lu sur $wan (téléchargement bloqué ?)" else null)
    } finally {
        // NonCancellable lets the cleanup run even when the coroutine is cancelled. Its errors are
        // swallowed so they cannot hide the result.
        withContext(NonCancellable) { runCatching { task().forEach { client.removeRow("/system/scheduler", it.getValue(".id")) } } }
    }
}
