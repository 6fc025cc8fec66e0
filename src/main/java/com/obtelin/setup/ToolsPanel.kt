/*
 * Tab 9, technical tools: ping from the router, the configuration export over SSH, and the
 * antenna wizard (a radio's role, network, security; DHCP client and NAT for a station).
 */
package com.obtelin.setup

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obtelin.ticket.data.setup.RouterAutoSetup
import kotlinx.coroutines.launch

/** Radios Wi-Fi du routeur (paquet wireless, sinon wifi). */
internal suspend fun SetupEngine.radios(): List<Radio> =
    client.listTable("/interface/wireless").getOrDefault(emptyList()).map { Radio(it["name"].orEmpty(), it["ssid"].orEmpty(), it["band"].orEmpty(), it["running"] == "true", "/interface/wireless") } +
        client.listTable("/interface/wifi").getOrDefault(emptyList()).map { Radio(it["name"].orEmpty(), it["configuration.ssid"].orEmpty(), it["configuration.band"].orEmpty(), it["running"] == "true", "/interface/wifi") }

/** Export de configuration (SSH) du routeur connecté ; port SSH du service (à distance : celui de la flotte). */
internal suspend fun SetupEngine.exportRouterConfig(): Result<String> {
    val cfg = config ?: return Result.failure(IllegalStateException("non connecté"))
    // A cloud connection always uses the configured SSH port. Otherwise the router's /ip/service
    // table decides: the port of the row named "ssh" wins, for example "2222" gives 2222. It falls
    // back to cfg.sshPort when the read fails, no row is named ssh, or the port is not an integer.
    val port = if (cfg.isCloud) cfg.sshPort
        else client.listTable("/ip/service").getOrDefault(emptyList()).firstOrNull { it["name"] == "ssh" }?.get("port")?.toIntOrNull() ?: cfg.sshPort
    // The Result of TechTools.exportConfig is returned unchanged. The panel turns a failure into
    // an "Échec : …" text.
    return TechTools.exportConfig(cfg.apiHost, port, cfg.username, cfg.password)
}

/**
 * All panel state lives in remember slots, so it survives recomposition but starts over when the
 * panel leaves composition. One shared busy flag disables the ping, export and apply buttons while
 * any of them runs, so only one router action runs at a time from this panel.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ToolsPanel(engine: SetupEngine, audit: RouterAutoSetup.Audit?) {
    val scope = rememberCoroutineScope()
    // Holds the key of the tool shown: "ping", "export" or "antenna". The card highlight and the
    // when below both match on these same strings.
    val open = remember { mutableStateOf("ping") }
    val target = remember { mutableStateOf("1.1.1.1") }
    val pingOut = remember { mutableStateOf("") }
    val export = remember { mutableStateOf("") }
    val radios = remember { mutableStateOf<List<Radio>>(emptyList()) }
    // The antenna plan starts in the STATION role, with the audited SSID when an audit exists, and
    // with an empty password.
    val plan = remember { mutableStateOf(TechTools.AntennaPlan(TechTools.AntennaRole.STATION, audit?.ssid.orEmpty(), "")) }
    val log = remember { mutableStateOf<List<String>>(emptyList()) }
    val busy = remember { mutableStateOf(false) }
    // Each tool's action only switches open and returns true. This list's order must match the key
    // list used to highlight the cards, or the wrong card lights up.
    val tools = listOf(
        ScreenTool("Ping", "Le routeur joint-il cette adresse ? (8 essais)") { open.value = "ping"; true },
        ScreenTool("Export de configuration", "Toute la configuration en texte, par SSH") { open.value = "export"; true },
        ScreenTool("Assistant antenne", "Point d'accès, station ou liaison point-à-point") { open.value = "antenna"; true },
    )
    // The radios are read once, when the panel enters composition. An antenna apply reads them
    // again.
    LaunchedEffect(Unit) { radios.value = engine.radios() }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        audit?.let { Text("${it.identity} · ${it.board} · RouterOS ${it.version}", color = C.Text2) }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Card i is highlighted when open equals the i-th key, so the second card, Export,
            // lights up for "export".
            tools.forEachIndexed { i, t ->
                Column(Modifier.width(260.dp).background(if (open.value == listOf("ping", "export", "antenna")[i]) C.Elevated else C.Surface, RoundedCornerShape(10.dp))
                    .clickable { t.launch() }.padding(12.dp)) {
                    Text(t.name, fontWeight = FontWeight.SemiBold, color = C.Cyan); Text(t.hint, color = C.Text2)
                }
            }
        }
        // Any value other than "ping" or "export" shows the antenna section.
        when (open.value) {
            "ping" -> Section("Ping depuis le routeur") {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The input is trimmed on every keystroke, so spaces can never stay in the
                    // address.
                    OutlinedTextField(target.value, { target.value = it.trim() }, label = { Text("Adresse") }, singleLine = true, modifier = Modifier.width(220.dp))
                    // busy is raised before launching and lowered after PingToolAction.run
                    // returns. That action writes its result into pingOut.
                    Button(enabled = !busy.value, onClick = { busy.value = true; scope.launch { PingToolAction(engine, target, pingOut).run(); busy.value = false } }) { Text("Lancer") }
                }
                // Blank output shows nothing. Output starting with "Échec" uses the error colour.
                if (pingOut.value.isNotBlank()) Text(pingOut.value, color = if (pingOut.value.startsWith("Échec")) C.Error else C.Text)
            }
            "export" -> Section("Export de configuration") {
                // Each export replaces the previous text. On failure the message takes its place,
                // so the code box shows the error.
                Button(enabled = !busy.value, onClick = {
                    busy.value = true
                    scope.launch { export.value = engine.exportRouterConfig().getOrElse { "Échec : ${it.message}" }; busy.value = false }
                }) { Text("Exporter") }
                if (export.value.isNotBlank()) Code(export.value)
            }
            else -> Section("Assistant antenne") {
                // An empty radio list joins to "", which ifBlank turns into "Aucune radio Wi-Fi.".
                // Each radio reads "sans SSID" when its SSID is blank, and gets ", active" when it
                // is running.
                Text(radios.value.joinToString(" · ") { "${it.name} (${it.ssid.ifBlank { "sans SSID" }}${if (it.running) ", active" else ""})" }.ifBlank { "Aucune radio Wi-Fi." }, color = C.Text2)
                val p = plan.value
                // A chip replaces only the role and keeps the SSID, password, band and country
                // already typed.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { TechTools.AntennaRole.entries.forEach { r -> FilterChip(p.role == r, { plan.value = p.copy(role = r) }, { Text(r.label) }) } }
                Text(p.role.hint, color = C.Text2)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(p.ssid, { plan.value = p.copy(ssid = it) }, label = { Text("Réseau (SSID)") }, singleLine = true, modifier = Modifier.width(200.dp))
                    OutlinedTextField(p.password, { plan.value = p.copy(password = it) }, label = { Text("Mot de passe (vide = ouvert)") }, singleLine = true, modifier = Modifier.width(220.dp))
                    // Band and country are trimmed. Left empty, they stay optional, as their
                    // labels say.
                    OutlinedTextField(p.band, { plan.value = p.copy(band = it.trim()) }, label = { Text("Bande (facultatif)") }, singleLine = true, modifier = Modifier.width(170.dp))
                    OutlinedTextField(p.countryCode, { plan.value = p.copy(countryCode = it.trim()) }, label = { Text("Pays (facultatif)") }, singleLine = true, modifier = Modifier.width(150.dp))
                }
                Button(enabled = !busy.value, onClick = {
                    busy.value = true
                    scope.launch {
                        // Success replaces the log with the returned lines. A failure becomes one
                        // "Échec : …" line.
                        log.value = TechTools.configureAntenna(engine.client, p).getOrElse { listOf("Échec : ${it.message}") }
                        // The radios are read again so the list above shows the new configuration
                        // before busy is cleared.
                        radios.value = engine.radios(); busy.value = false
                    }
                }) { Text("Appliquer") }
                // Lines starting with "Échec" use the error colour, and all others use normal
                // text.
                log.value.forEach { Text(it, color = if (it.startsWith("Échec")) C.Error else C.Text) }
            }
        }
    }
}
