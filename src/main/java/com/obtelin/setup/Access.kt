/*
 * Manages access rules on a hotspot router through the RouterOS client. It covers a scheduler task
 * that applies the FUP rules, remembered-login cookies on hotspot profiles, IP bindings for
 * devices, and moving Ethernet ports between the portal bridge and a separate network without
 * portal. Every function reads tables with listTable and treats a failed read as an empty list.
 * Writes go through addRow, setRow or removeRow, most of which throw on failure through
 * getOrThrow. Rows are string maps keyed by field name, and ".id" is the handle used for later
 * updates or removals. ensureFreeNetwork looks for its bridge and address first, so setPortMode
 * can call it each time a port is made free.
 */
package com.obtelin.setup

import com.obtelin.ticket.data.routeros.RouterOsClient

/**
 * Name by which installFup finds its scheduler row, so it can update or remove that row instead of
 * adding another.
 */
const val FUP_TASK = "jpc-fup"
/**
 * Bridge name that ports() reports as FREE and that ensureFreeNetwork creates.
 */
const val FREE_BRIDGE = "bridge-libre"
/**
 * Comment tag written on the bridge, address, DHCP network and NAT rows that ensureFreeNetwork
 * creates.
 */
private const val FREE_TAG = "ObteLin: sans portail"

// On cible le profil par son nom : l'identifiant est résolu à partir de la liste des profils.
private suspend fun SetupEngine.profileId(name: String): String? =
    client.listTable("/ip/hotspot/user/profile").getOrDefault(emptyList())
        .firstOrNull { it["name"] == name }?.get(".id")

/** Remplace le script on-login du profil utilisateur `name`. */
suspend fun SetupEngine.setProfileOnLogin(name: String, script: String) {
    // profileId gives null both when the profile is absent and when the list read fails, because
    // getOrDefault turns a failure into an empty list; both cases raise this same error.
    val id = profileId(name) ?: error("profil $name introuvable")
    client.setRow("/ip/hotspot/user/profile", id, mapOf("on-login" to script)).getOrThrow()
}

/** Pose (scheduler) ou retire (`rules` vide) le FUP sur tous les forfaits. */
suspend fun SetupEngine.installFup(rules: List<FupRule>): String {
    // An empty rules list means removal: with no existing task the result is an empty string, so
    // the caller can tell nothing changed.
    val sched = client.listTable("/system/scheduler").getOrDefault(emptyList())
        .firstOrNull { it["name"] == FUP_TASK }
    if (rules.isEmpty()) {
        if (sched == null) return ""
        client.removeRow("/system/scheduler", sched[".id"] ?: return "FUP retiré").getOrThrow()
        return "FUP retiré"
    }
    // The same row serves update and creation; name and start-time are added only on creation, and
    // the one-minute interval re-runs the generated script continuously.
    val row = mapOf(
        "interval" to "1m",
        "on-event" to AccessKit.fupScript(rules),
        "policy" to "read,write,test",
        "comment" to "ObteLin FUP : vitesse réduite au-delà du volume du forfait",
        "disabled" to "no",
    )
    val id = sched?.get(".id")
    // An existing task is updated in place, so calling this again never adds a second row named
    // FUP_TASK.
    if (id != null) client.setRow("/system/scheduler", id, row).getOrThrow()
    else client.addRow("/system/scheduler", row + ("name" to FUP_TASK) + ("start-time" to "startup")).getOrThrow()
    return "FUP actif sur ${rules.size} forfait(s)"
}

/** Les utilisateurs au tarif réduit — ceux qui ont dépassé leur forfait. */
suspend fun SetupEngine.fupUsers(): List<HsUser> =
    hotspotUsers().filter { it.profile.endsWith("-fup") }

/** Relève la coupure : retour au forfait nominal, compteurs remis à zéro et sessions coupées. */
suspend fun SetupEngine.resetFup(user: HsUser) {
    // Example: a user on "gold-fup" goes back to "gold"; a profile without the suffix is written
    // back unchanged.
    client.setRow("/ip/hotspot/user", user.id,
        mapOf("profile" to user.profile.removeSuffix("-fup"))).getOrThrow()
    // Wrapped in runCatching so that a failing counter reset does not stop the session removal
    // below.
    runCatching { client.call("/ip/hotspot/user/reset-counters", mapOf(".id" to user.id)) }
    // Sessions are matched by user name, not by user id, and every matching session is removed.
    client.listTable("/ip/hotspot/active").getOrDefault(emptyList())
        .filter { it["user"] == user.name }.forEach { it[".id"]?.let { id -> client.removeRow("/ip/hotspot/active", id) } }
}

/**
 * Reads the remembered-login state from only those hotspot profiles that a hotspot server actually
 * uses, ignoring unused profiles.
 */
suspend fun SetupEngine.rememberState(): RememberState {
    // Les profils réellement utilisés par les serveurs hotspot.
    val used = client.listTable("/ip/hotspot").getOrDefault(emptyList())
        .mapNotNull { it["profile"] }.toSet()
    val rows = client.listTable("/ip/hotspot/profile").getOrDefault(emptyList())
        .filter { it["name"] in used }
    // La connexion n'est mémorisée que si tous les profils ont le cookie.
    val enabled = rows.isNotEmpty() && rows.all { (it["login-by"] ?: "").split(',').contains("cookie") }
    // The lifetime shown comes from the first matched profile only; it is empty when none matched.
    val life = rows.firstOrNull()?.get("http-cookie-lifetime").orEmpty()
    // This is a substring test, unlike the exact token test above: for login-by "mac-cookie"
    // alone, enabled is false but mac is true.
    val mac = rows.any { (it["login-by"] ?: "").contains("mac-cookie") }
    return RememberState(enabled, life, mac, rows.mapNotNull { it["name"] })
}

/** Active/coupe la connexion mémorisée et fixe sa durée (minutes). Si la box refuse
 *  le cookie appareil, le profil est réécrit avec le seul cookie portail. */
suspend fun SetupEngine.applyRemember(enabled: Boolean, minutes: Long): String {
    // Même cible que rememberState(), sinon l'écran et le réglage regardent deux
    // ensembles de profils différents.
    val used = client.listTable("/ip/hotspot").getOrDefault(emptyList())
        .mapNotNull { it["profile"] }.toSet()
    val rows = client.listTable("/ip/hotspot/profile").getOrDefault(emptyList())
        .filter { it["name"] in used }
    // Fails before any write when no server profile is found, so nothing is half-changed here.
    if (rows.isEmpty()) error("aucun serveur hotspot")
    val life = RouterOsClient.formatDuration(minutes)
    // Once one profile rejects the device cookie, macOk stays false, and the remaining profiles
    // are written directly without it.
    var macOk = true
    for (p in rows) {
        val id = p[".id"] ?: continue
        val cur = p["login-by"] ?: ""
        val base = mapOf("http-cookie-lifetime" to life)
        // The current login-by value is passed in so AccessKit.loginBy can build the new list from
        // it.
        val r = client.setRow("/ip/hotspot/profile", id, base + ("login-by" to AccessKit.loginBy(cur, enabled, macOk)))
        if (r.isFailure) { // la box refuse le cookie appareil : on garde au moins le cookie portail
            macOk = false
            // The retry throws if it fails too; profiles written earlier in the loop keep their
            // new settings.
            client.setRow("/ip/hotspot/profile", id, base + ("login-by" to AccessKit.loginBy(cur, enabled, false))).getOrThrow()
        }
    }
    // The device cookie is reported only if no profile needed the fallback.
    return if (!enabled) "connexion mémorisée désactivée"
    else "connexion mémorisée ${PlanDraft.duration(minutes)} (cookie" +
        (if (macOk) " + appareil" else "") + ") : plus de code à retaper avant l'expiration"
}

/** La liste des IP Binding. */
suspend fun SetupEngine.bindings(): List<Binding> =
    client.listTable("/ip/hotspot/ip-binding").getOrDefault(emptyList()).map { r ->
        Binding(r[".id"] ?: "", r["mac-address"] ?: "", r["address"] ?: "",
            BindType.entries.firstOrNull { it.value == r["type"] } ?: BindType.REGULAR,
            r["comment"] ?: "", r["disabled"] == "true")
    }

/** Les appareils vus par le hotspot (MAC, IP, autorisé ?, passe-partout ?). Le nom
 *  vient du bail DHCP. */
suspend fun SetupEngine.hotspotHosts(): List<HsHost> {
    // Lease names are keyed by the uppercased MAC, taking host-name first, then comment, then
    // empty; on duplicate MACs the last lease wins.
    val names = client.listTable("/ip/dhcp-server/lease").getOrDefault(emptyList())
        .associate { (it["mac-address"] ?: "").uppercase() to (it["host-name"] ?: it["comment"] ?: "") }
    return client.listTable("/ip/hotspot/host").getOrDefault(emptyList()).map { r ->
        val mac = (r["mac-address"] ?: "").uppercase()
        HsHost(mac, r["address"] ?: "", names[mac] ?: "", r["authorized"] == "true",
            r["bypassed"] == "true", r["interface"] ?: "")
    }.sortedWith(compareBy({ !it.bypassed }, { it.address })) // les appareils en bypass en haut, puis par IP
}

/** Ajoute ou met à jour l'IP Binding d'un appareil (MAC et/ou IP), puis coupe ses
 *  sessions actives. */
suspend fun SetupEngine.addBinding(mac: String, address: String, type: BindType, note: String) {
    // Example: "a4-5e-60-12-34-56" becomes "A4:5E:60:12:34:56", the form that validMac and the
    // lookup below expect.
    val m = mac.trim().uppercase().replace('-', ':')
    val ip = address.trim()
    // At least one key is needed, since the existing binding is found by MAC or, without one, by
    // IP.
    require(m.isNotBlank() || ip.isNotBlank()) { "indiquez l'adresse MAC ou l'IP de l'appareil" }
    require(m.isBlank() || AccessKit.validMac(m)) { "adresse MAC invalide (ex. A4:5E:60:12:34:56)" }
    require(ip.isBlank() || AccessKit.validIp(ip)) { "adresse IP invalide" }
    val row = buildMap {
        if (m.isNotBlank()) put("mac-address", m)
        if (ip.isNotBlank()) put("address", ip)
        put("type", type.value)
        // Example: note "Caisse #2!" gives comment "jpc Caisse 2"; a note left blank after
        // filtering uses the type label.
        put("comment", "jpc ${note.replace(Regex("[^A-Za-z0-9 _.@-]"), "").take(40).ifBlank { type.label }}")
    }
    "/ip/hotspot/ip-binding".let { // un appareil par clé (MAC, à défaut l'IP) — remplacer, pas dupliquer
        // A MAC, when given, is the only key and is compared ignoring case; the IP is used only
        // when no MAC was given.
        val old = bindings().firstOrNull { (m.isNotBlank() && it.mac.equals(m, true)) || (m.isBlank() && ip.isNotBlank() && it.address == ip) }
        if (old == null) client.addRow(it, row).getOrThrow() else client.setRow(it, old.id, row).getOrThrow()
    }
    // Couper les sessions actives de l'appareil, par MAC ou par IP, pour qu'il sorte
    // du portail tout de suite.
    client.listTable("/ip/hotspot/active").getOrDefault(emptyList())
        .filter { (m.isNotBlank() && it["mac-address"].equals(m, true)) || (ip.isNotBlank() && it["address"] == ip) }
        .forEach { it[".id"]?.let { id -> client.removeRow("/ip/hotspot/active", id) } }
}

/** Retire un IP Binding. */
suspend fun SetupEngine.removeBinding(id: String) {
    // Throws when the router refuses the removal.
    client.removeRow("/ip/hotspot/ip-binding", id).getOrThrow()
}

// ---- Ports et salle sans portail ----

/** Le pont du portail : l'interface du premier serveur hotspot. */
private suspend fun SetupEngine.hotspotBridge(): String? =
    client.listTable("/ip/hotspot").getOrDefault(emptyList()).firstOrNull()?.get("interface")

/** L'état des ports réseau pour l'écran « Ports » de la box. */
suspend fun SetupEngine.ports(): List<PortInfo> {
    // A failed WAN lookup yields null, and then no port is classed as WAN.
    val wan = runCatching { internetInterface() }.getOrNull()
    val hotspot = hotspotBridge()
    // Maps each interface to its bridge; an interface listed twice keeps its last bridge.
    val members = client.listTable("/interface/bridge/port").getOrDefault(emptyList())
        .associate { (it["interface"] ?: "") to (it["bridge"] ?: "") }
    return client.listTable("/interface").getOrDefault(emptyList())
        .filter { it["type"] == "ether" || it["type"] == "sfp" }
        .map { r ->
            val name = r["name"] ?: ""
            val bridge = members[name] ?: ""
            // WAN is checked first, so the Internet port is never shown as FREE or PORTAL; PORTAL
            // needs a non-blank bridge equal to the hotspot interface.
            val mode = when {
                name == wan -> PortMode.WAN
                bridge == FREE_BRIDGE -> PortMode.FREE
                bridge.isNotBlank() && bridge == hotspot -> PortMode.PORTAL
                else -> PortMode.OTHER
            }
            PortInfo(name, bridge, r["running"] == "true", mode, r["comment"] ?: "")
        }
}

/** Crée le réseau « salle sans portail » : pont + IP + DHCP + sortie Internet
 *  (MASQUERADE). Renvoie l'adresse de la passerelle. */
private suspend fun SetupEngine.ensureFreeNetwork(): String {
    val bridges = client.listTable("/interface/bridge").getOrDefault(emptyList())
    if (bridges.none { it["name"] == FREE_BRIDGE })
        client.addRow("/interface/bridge", mapOf("name" to FREE_BRIDGE, "comment" to FREE_TAG)).getOrThrow()

    val addrs = client.listTable("/ip/address").getOrDefault(emptyList())
    val existing = addrs.firstOrNull { it["interface"] == FREE_BRIDGE }?.get("address")
    // An address left by an earlier, interrupted run keeps its network; the steps below are each
    // done only when missing, so that run is completed.
    val net = existing?.substringBefore('/')?.substringBeforeLast('.') ?: AccessKit.freeSubnet(addrs.mapNotNull { it["address"] })

    if (existing == null)
        client.addRow("/ip/address", mapOf("address" to "$net.1/24", "interface" to FREE_BRIDGE, "comment" to FREE_TAG)).getOrThrow()
    // The pool, DHCP server and its network are added only if no row with their name (or address)
    // exists yet.
    if (client.listTable("/ip/pool").getOrDefault(emptyList()).none { it["name"] == "pool-libre" })
        client.addRow("/ip/pool", mapOf("name" to "pool-libre", "ranges" to "$net.10-$net.250")).getOrThrow()
    if (client.listTable("/ip/dhcp-server").getOrDefault(emptyList()).none { it["name"] == "dhcp-libre" })
        client.addRow("/ip/dhcp-server", mapOf(
            "name" to "dhcp-libre", "interface" to FREE_BRIDGE,
            "address-pool" to "pool-libre", "lease-time" to "1d", "disabled" to "no")).getOrThrow()
    if (client.listTable("/ip/dhcp-server/network").getOrDefault(emptyList()).none { it["address"] == "$net.0/24" })
        client.addRow("/ip/dhcp-server/network", mapOf(
            "address" to "$net.0/24", "gateway" to "$net.1", "dns-server" to "$net.1", "comment" to FREE_TAG)).getOrThrow()

    // Le pont rejoint la liste LAN, si elle existe.
    val lists = client.listTable("/interface/list").getOrDefault(emptyList())
    // The bridge joins the LAN list only when that list exists and does not already contain it.
    if (lists.any { it["name"] == "LAN" }) {
        val mem = client.listTable("/interface/list/member").getOrDefault(emptyList())
        if (mem.none { it["list"] == "LAN" && it["interface"] == FREE_BRIDGE })
            client.addRow("/interface/list/member", mapOf("list" to "LAN", "interface" to FREE_BRIDGE))
    }

    // Sortie Internet : si aucun MASQUERADE général n'existe, on en ajoute un réservé
    // au réseau libre, vers l'interface Internet quand elle est connue.
    val nats = client.listTable("/ip/firewall/nat").getOrDefault(emptyList())
    // A general masquerade is an enabled srcnat masquerade with no source address; when one
    // exists, the free network relies on it, as it does on its own one from an earlier run.
    val existingMasq = nats.any { it["chain"] == "srcnat" && it["action"] == "masquerade" &&
        (it["src-address"].isNullOrBlank() || it["src-address"] == "$net.0/24") && it["disabled"] != "true" }
    if (!existingMasq) {
        val out = runCatching { internetInterface() }.getOrNull()
        client.addRow("/ip/firewall/nat", buildMap {
            put("chain", "srcnat")
            put("action", "masquerade")
            put("src-address", "$net.0/24")
            put("comment", FREE_TAG)
            // out-interface is set only when the Internet interface lookup succeeded.
            out?.let { put("out-interface", it) }
        }).getOrThrow()
    }
    return existing?.substringBefore('/') ?: "$net.1"
}

/** Bascule un port entre « derrière le hotspot » et « sans portail » (bridge-libre). */
suspend fun SetupEngine.setPortMode(iface: String, free: Boolean): String {
    // Port modes are recomputed here, so the WAN check below uses the current router state.
    val port = ports().firstOrNull { it.iface == iface } ?: error("port $iface introuvable")
    require(port.mode != PortMode.WAN) { "$iface est le port Internet (WAN) : impossible" }
    val bridge = if (free) FREE_BRIDGE else (hotspotBridge() ?: error("aucun hotspot : rien à rejoindre"))
    // The free network is built before the port is moved, so FREE_BRIDGE exists when the port
    // joins it.
    val gw = if (free) ensureFreeNetwork() else null
    val ex = client.listTable("/interface/bridge/port").getOrDefault(emptyList()).firstOrNull { it["interface"] == iface }
    val id = ex?.get(".id")
    // A port in no bridge gets a new bridge-port row; otherwise only its bridge field is changed.
    if (id == null)
        client.addRow("/interface/bridge/port", mapOf("bridge" to bridge, "interface" to iface)).getOrThrow()
    else
        client.setRow("/interface/bridge/port", id, mapOf("bridge" to bridge)).getOrThrow()
    return if (free) "$iface sans portail : l'équipement branché reçoit une adresse du réseau $gw et a Internet directement"
           else "$iface de nouveau derrière le portail ($bridge)"
}

/** Règle FUP d'un forfait : au-delà de [bytes], passage au profil réduit [slowProfile]. */
data class FupRule(val profile: String, val bytes: Long, val slowProfile: String)

/** Le port Internet (WAN) du routeur, comme l'audit le repère ; erreur s'il n'y en a pas. */
suspend fun SetupEngine.internetInterface(): String =
    com.obtelin.ticket.data.setup.RouterAutoSetup.audit(client).wan ?: error("aucun port Internet (WAN) repéré")
