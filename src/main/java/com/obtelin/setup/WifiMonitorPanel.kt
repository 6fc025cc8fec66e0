/*
 * Tab 10, Wi-Fi: the clients of every registration table (WifiKit.TABLES), read every 5 s, with
 * their signal and its verdict, rates, traffic, the name of their lease and their hotspot login;
 * one can be disconnected. The PC can join the router's own Wi-Fi (SSID and key read from the
 * router, joined through netsh), and the panel says whether the PC reaches the router by Wi-Fi.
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Les clients Wi-Fi de toutes les tables d'enregistrement ; nom et IP du bail, identifiant hotspot de la session. */
suspend fun SetupEngine.wifiClients(): List<WifiClient> {
    // Rows are keyed by upper-cased MAC, so lease, hotspot and registration rows match whatever
    // their case. When a MAC repeats, associateBy keeps the last row.
    fun byMac(rows: List<Map<String, String>>) = rows.associateBy { it["mac-address"].orEmpty().uppercase() }
    // A failed read gives an empty map. Clients then show without a lease name, lease address or
    // hotspot login.
    val leases = byMac(client.listTable("/ip/dhcp-server/lease").getOrDefault(emptyList()))
    val users = byMac(client.listTable("/ip/hotspot/active").getOrDefault(emptyList()))
    // There is one client per row of each registration table, in WifiKit.TABLES order. The table
    // path is kept with the row id so the disconnect button can remove that exact row.
    return WifiKit.TABLES.flatMap { t ->
        client.listTable(t).getOrDefault(emptyList()).map { r ->
            val mac = r["mac-address"].orEmpty().uppercase()
            // The signal comes from signal-strength, else from signal. The IP prefers the row's
            // last-ip and only then uses the lease address.
            WifiClient(r[".id"].orEmpty(), t, mac, r["interface"].orEmpty(), WifiKit.signal(r["signal-strength"] ?: r["signal"]),
                r["tx-rate"].orEmpty(), r["rx-rate"].orEmpty(), r["uptime"].orEmpty(), WifiKit.bytes(r["bytes"]),
                r["last-ip"] ?: leases[mac]?.get("address").orEmpty(), leases[mac]?.get("host-name").orEmpty(), users[mac]?.get("user").orEmpty())
        }
    }
}

/** Ce PC rejoint le Wi-Fi du routeur : SSID et clé de la première radio active (ouverte si son profil n'a pas de clé). */
suspend fun SetupEngine.joinRouterWifi(): String {
    // A failed table read becomes an empty list, so it looks the same as a table with no rows.
    suspend fun tb(p: String) = client.listTable(p).getOrDefault(emptyList())
    // The wireless package is tried first. /interface/wifi is read only when no enabled wireless
    // interface is found.
    val wl = tb("/interface/wireless").firstOrNull { it["disabled"] != "true" }
    // The key is null, meaning an open network, when the profile's mode is none, the profile is
    // missing, or the key is blank. An interface naming no profile uses "default".
    val (ssid, key) = if (wl != null) wl["ssid"].orEmpty() to tb("/interface/wireless/security-profiles")
        .firstOrNull { it["name"] == (wl["security-profile"] ?: "default") }?.takeIf { it["mode"] != "none" }?.get("wpa2-pre-shared-key")?.ifBlank { null }
    else tb("/interface/wifi").firstOrNull { it["disabled"] != "true" }
        ?.let { it["configuration.ssid"].orEmpty() to it["security.passphrase"]?.ifBlank { null } } ?: error("aucune radio Wi-Fi active")
    // require throws on a blank SSID, and act shows that message as "Échec : …".
    require(ssid.isNotBlank()) { "la radio n'a pas de nom de réseau (SSID)" }
    // Joining through Windows runs on the IO dispatcher. A false result is raised as an error with
    // the SSID in it.
    if (!withContext(Dispatchers.IO) { WindowsWifi.connect(ssid, key) }) error("Windows n'a pas rejoint « $ssid »")
    return "Ce PC rejoint « $ssid »" + if (key == null) " (réseau ouvert)" else ""
}

@Composable
internal fun WifiMonitorPanel(engine: SetupEngine) {
    val scope = rememberCoroutineScope()
    val clients = remember { mutableStateOf<List<WifiClient>>(emptyList()) }
    val viaWifi = remember { mutableStateOf<Boolean?>(null) }
    val status = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // act raises busy and shows a placeholder, turns any thrown failure into an "Échec" status,
    // then reads the clients again so a disconnect shows at once.
    fun act(block: suspend () -> String) = scope.launch {
        busy.value = true; status.value = "…"
        status.value = runCatching { block() }.getOrElse { "Échec : ${it.message}" }
        runCatching { clients.value = engine.wifiClients() }
        busy.value = false
    }
    // This polling loop lives while the panel is composed, and LaunchedEffect cancels it when the
    // panel leaves. A failed client read keeps the previous list.
    LaunchedEffect(Unit) {
        while (true) {
            runCatching { clients.value = engine.wifiClients() }
            // Without a connection config the value is null, and the text above shows "…".
            viaWifi.value = engine.config?.apiHost?.let { withContext(Dispatchers.IO) { WindowsWifi.reachesViaWifi(it) } }
            delay(5_000)
        }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (status.value.isNotBlank()) Text(status.value, color = if (status.value.startsWith("Échec")) C.Error else C.Success)
        Section("Ce PC et le Wi-Fi du routeur") {
            Text(when (viaWifi.value) { true -> "Ce PC joint le routeur par Wi-Fi."; false -> "Ce PC ne joint pas le routeur par Wi-Fi (câble ou autre réseau)."; null -> "…" }, color = C.Text2)
            Button(enabled = !busy.value, onClick = { act { engine.joinRouterWifi() } }) { Text("Rejoindre le Wi-Fi du routeur") }
        }
        Section("Clients Wi-Fi (${clients.value.size})") {
            if (clients.value.isEmpty()) Text("Aucun appareil associé.", color = C.Muted)
            clients.value.forEach { c ->
                val (verdict, colour) = WifiKit.quality(c.signal)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.width(560.dp)) {
                        // The lease's host name is used, else the MAC, and a hotspot login is
                        // appended as the ticket.
                        Text(c.host.ifBlank { c.mac } + (if (c.hsUser.isNotBlank()) " · ticket ${c.hsUser}" else ""), fontWeight = FontWeight.SemiBold)
                        Text("${c.ip.ifBlank { "—" }} · ${c.mac} · ${c.iface} · connecté depuis ${c.uptime.ifBlank { "—" }}", color = C.Text2)
                        // A missing signal shows "—" and is still passed to quality above.
                        Text("signal ${c.signal?.let { "$it dBm" } ?: "—"} ($verdict) · ↓ ${WifiKit.rate(c.txRate)} ↑ ${WifiKit.rate(c.rxRate)} · ${WifiKit.human(c.bytes)}", color = colour)
                    }
                    // The row is removed by its table and id. getOrThrow lets a router error reach
                    // act, which shows it as a failure.
                    TextButton(enabled = !busy.value, onClick = { act { engine.client.removeRow(c.table, c.id).getOrThrow(); "${c.host.ifBlank { c.mac }} déconnecté" } }) { Text("Déconnecter", color = C.Error) }
                }
            }
        }
    }
}
