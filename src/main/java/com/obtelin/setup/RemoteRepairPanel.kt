/*
 * Tab 6, remote repair: the connected router's remote access checked against its cloud entry (the
 * tunnel interface and the server's peer with its handshake, the path to the server, the services,
 * the input firewall, DNS and clock), and « Réparer » for the steps RemoteKit names that the app
 * can do itself.
 */
package com.obtelin.setup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obtelin.ticket.data.cloud.CloudRouter
import kotlinx.coroutines.launch

/** Services dont l'accès à distance a besoin. */
private val REMOTE_SERVICES = listOf("api", "winbox", "ssh")

/** Diagnostic de l'accès à distance du routeur connecté, par rapport à son entrée du cloud [cloud]. */
internal suspend fun SetupEngine.remoteDiagnosis(serverHost: String, cloud: CloudRouter?): RemoteDiag {
    // Each read turns a failed table call into an empty list, so a table that cannot be read is
    // judged as if it had no rows, and the diagnosis carries on.
    suspend fun table(p: String) = client.listTable(p).getOrDefault(emptyList())
    val checks = mutableListOf<RemoteCheck>()
    val wg = table("/interface/wireguard")
    val peers = table("/interface/wireguard/peers")
    // The peer whose endpoint host equals serverHost is preferred. If none matches, the first peer
    // is used, and with no peers at all peer is null.
    val peer = peers.firstOrNull { RemoteKit.bareHost(it["endpoint-address"].orEmpty()) == serverHost } ?: peers.firstOrNull()
    checks += if (wg.isEmpty()) RemoteCheck("Interface du tunnel absente", RState.BAD, "aucune interface WireGuard : l'accès à distance n'est pas installé")
        else RemoteCheck("Interface du tunnel ${wg.first()["name"]}", RState.OK, if (wg.first()["running"] == "true") "active" else "installée")
    checks += if (peer == null) RemoteCheck("Pair du serveur absent", RState.BAD, "aucun pair WireGuard vers $serverHost")
        else RemoteCheck("Pair du serveur ${RemoteKit.bareHost(peer["endpoint-address"].orEmpty()).ifBlank { "?" }}", RState.OK, peer["allowed-address"].orEmpty())
    val age = RemoteKit.seconds(peer?.get("last-handshake"))
    // The link counts as live only at 180 s or less. 95 s gives OK with "1 min 35 s", 400 s gives
    // WARN, and a missing age gives BAD.
    val handshake = age != null && age <= 180
    checks += RemoteCheck("Liaison avec le serveur", if (handshake) RState.OK else if (age != null) RState.WARN else RState.BAD,
        age?.let { "dernier échange il y a ${it / 60} min ${it % 60} s" } ?: "jamais d'échange avec le serveur")
    // Any exception from serverBlockers becomes an empty IP with no blockers, so the path check
    // then reads OK and shows the host name as its detail.
    val (ip, blockers) = runCatching { serverBlockers(serverHost) }.getOrDefault("" to emptyList())
    checks += if (blockers.isEmpty()) RemoteCheck("Chemin vers le serveur", RState.OK, ip.ifBlank { serverHost })
        else RemoteCheck("Chemin vers le serveur bloqué", RState.BAD, blockers.joinToString { it.what }, fixable = true)
    val tunnelNet = cloud?.tunnelIp?.takeIf { it.isNotBlank() }?.substringBeforeLast('.')?.let { "$it.1" }.orEmpty()
    table("/ip/service").filter { it["name"] in REMOTE_SERVICES }.forEach { s ->
        val closed = s["disabled"] == "true"
        // A service is barred when RemoteKit.allows rejects tunnelNet for the service's address
        // field. Both closed and barred services are marked fixable.
        val barred = !RemoteKit.allows(s["address"].orEmpty(), tunnelNet)
        checks += RemoteCheck("Service ${s["name"]}", if (closed || barred) RState.BAD else RState.OK,
            when { closed -> "fermé"; barred -> "limité à ${s["address"]}"; else -> "ouvert (port ${s["port"]})" }, fixable = closed || barred)
    }
    val filter = table("/ip/firewall/filter")
    val wgName = wg.firstOrNull()?.get("name")
    // Any enabled input drop rule triggers a warning unless some input accept rule names the
    // tunnel interface. Rule order is not examined. The check is fixable only with a known
    // interface name, because the repair puts that name in in-interface.
    val drops = filter.any { it["chain"] == "input" && it["action"] == "drop" && it["disabled"] != "true" }
    val accepts = wgName != null && filter.any { it["chain"] == "input" && it["action"] == "accept" && it["in-interface"] == wgName }
    checks += RemoteCheck("Pare-feu (entrée par le tunnel)", if (!drops || accepts) RState.OK else RState.WARN,
        if (!drops || accepts) "le tunnel passe" else "une règle « drop » peut couper le tunnel", fixable = drops && !accepts && wgName != null)
    val dns = table("/ip/dns").firstOrNull().orEmpty()
    // A warning needs both the static and the dynamic server lists to be blank. The detail shows
    // the static servers, or the dynamic ones when there are no static servers.
    checks += if (dns["servers"].isNullOrBlank() && dns["dynamic-servers"].isNullOrBlank()) RemoteCheck("DNS du routeur", RState.WARN, "aucun serveur DNS", fixable = true)
        else RemoteCheck("DNS du routeur", RState.OK, dns["servers"].orEmpty().ifBlank { dns["dynamic-servers"].orEmpty() })
    val ntp = table("/system/ntp/client").firstOrNull().orEmpty()
    checks += RemoteCheck("Horloge (NTP)", if (ntp["enabled"] == "true") RState.OK else RState.WARN, if (ntp["enabled"] == "true") "synchronisée" else "NTP désactivé", fixable = ntp["enabled"] != "true")
    val gateway = table("/ip/route").firstOrNull { it["dst-address"] == "0.0.0.0/0" }?.get("gateway").orEmpty()
    // The panel reads healthy and fixable from this result, next to the checks, installed and
    // handshake.
    return RemoteDiag(checks, cloud, gateway, installed = wg.isNotEmpty(), handshake = handshake)
}

/** Répare ce que l'application sait faire parmi les étapes de [RemoteKit.stepsFor]. */
internal suspend fun SetupEngine.remoteRepair(d: RemoteDiag, serverHost: String): String {
    // Unlike the diagnosis, every write here uses getOrThrow. The first failure throws out of the
    // function, so later steps do not run and the messages gathered so far are not returned.
    val done = mutableListOf<String>()
    val steps = RemoteKit.stepsFor(d)
    // Blockers are read again here rather than taken from the diagnosis, so only rows still
    // present are removed, each by its own path and id.
    if ("path" in steps) serverBlockers(serverHost).second.forEach { b -> client.removeRow(b.path, b.id).getOrThrow(); done += "retiré : ${b.what}" }
    if ("services" in steps) client.listTable("/ip/service").getOrThrow().filter { it["name"] in REMOTE_SERVICES }.forEach { s ->
        if (s["disabled"] == "true" || s["address"].orEmpty().isNotBlank()) {
            client.setRow("/ip/service", s[".id"].orEmpty(), mapOf("disabled" to "no", "address" to "")).getOrThrow(); done += "service ${s["name"]} ouvert"
        }
    }
    // When the router has no WireGuard interface, this step does nothing.
    if ("firewall" in steps) client.listTable("/interface/wireguard").getOrThrow().firstOrNull()?.get("name")?.let { wg ->
        val first = client.listTable("/ip/firewall/filter").getOrThrow().firstOrNull()?.get(".id")
        client.addRow("/ip/firewall/filter", buildMap {
            put("chain", "input"); put("action", "accept"); put("in-interface", wg); put("comment", "ObteLin : accès à distance")
            first?.let { put("place-before", it) }
        }).getOrThrow(); done += "tunnel accepté par le pare-feu"
    }
    // DNS and the clock share one step name, so each part checks its own diagnosis row by title
    // prefix and writes only what was not OK.
    if ("dnsclock" in steps) {
        if (d.checks.any { it.title.startsWith("DNS du routeur") && it.state != RState.OK }) {
            client.call("/ip/dns/set", mapOf("servers" to "1.1.1.1,8.8.8.8")).getOrThrow(); done += "DNS 1.1.1.1, 8.8.8.8"
        }
        if (d.checks.any { it.title.startsWith("Horloge") && it.state != RState.OK }) {
            client.call("/system/ntp/client/set", mapOf("enabled" to "yes", "servers" to "162.159.200.123,216.239.35.0")).getOrThrow(); done += "NTP activé"
        }
    }
    // An empty list means no step named by RemoteKit had anything the app could apply.
    return if (done.isEmpty()) "rien à réparer ici : l'installation du tunnel se fait depuis le serveur" else done.joinToString(" · ")
}

/**
 * The panel keeps the diagnosis, the status text and the busy flag in remembered state. Every
 * action goes through act, which runs the diagnosis again afterwards.
 */
@Composable
internal fun RemoteRepairPanel(engine: SetupEngine, account: CloudAccount, onLinkFleet: (() -> Unit)?) {
    val scope = rememberCoroutineScope()
    val diag = remember { mutableStateOf<RemoteDiag?>(null) }
    val status = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val host = account.serverHost()
    suspend fun check() {
        // The cloud entry is matched by fleetId among the account's routers. With no fleet id, or
        // a failed router list, cloud stays null and the diagnosis gets an empty tunnelNet.
        val cloud = engine.fleetId?.let { id -> account.routers().getOrNull()?.firstOrNull { it.router.id == id }?.router }
        diag.value = engine.remoteDiagnosis(host, cloud)
    }
    // act sets busy and a placeholder status, then stores either the block's text or "Échec : …".
    // It re-runs the diagnosis, ignoring errors, so the list shows the router's state even after a
    // failed repair, and clears busy last.
    fun act(block: suspend () -> String) = scope.launch {
        busy.value = true; status.value = "…"
        status.value = runCatching { block() }.getOrElse { "Échec : ${it.message}" }
        runCatching { check() }; busy.value = false
    }
    // This runs once, on first composition. The first diagnosis goes through act, so a failure
    // there also appears as an Échec status.
    LaunchedEffect(Unit) { act { check(); "diagnostic de l'accès à distance vers $host" } }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The colour depends on the "Échec" prefix that act writes on failure.
        if (status.value.isNotBlank()) Text(status.value, color = if (status.value.startsWith("Échec")) C.Error else C.Success)
        // The fleet prompt appears only when a link callback is given.
        onLinkFleet?.let { link -> Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Ce routeur n'est relié à aucune entrée de votre flotte.", color = C.Amber); TextButton(onClick = link) { Text("Lier à ma flotte") }
        } }
        diag.value?.let { d ->
            Section("Accès à distance" + if (d.healthy) " : en bon état" else " : à réparer") {
                d.checks.forEach { c ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(when (c.state) { RState.OK -> "OK"; RState.WARN -> "Attention"; RState.BAD -> "Problème"; RState.INFO -> "Info" },
                            color = when (c.state) { RState.OK -> C.Success; RState.WARN -> C.Amber; RState.BAD -> C.Error; RState.INFO -> C.Text2 },
                            fontWeight = FontWeight.SemiBold, modifier = Modifier.width(100.dp))
                        Text(c.title, modifier = Modifier.width(320.dp)); Text(c.detail, color = C.Text2)
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The repair uses the diagnosis on screen, d, not a fresh read. The button is
                    // enabled only when the panel is idle and d counts at least one fixable check.
                    Button(enabled = !busy.value && d.fixable > 0, onClick = { act { engine.remoteRepair(d, host) } }) { Text("Réparer (${d.fixable})") }
                    TextButton(enabled = !busy.value, onClick = { act { check(); "diagnostic relu" } }) { Text("Vérifier à nouveau") }
                }
            }
        }
    }
}
