/*
 * Tab 18, the live portal: the router's hotspot servers with their page folder and clients, the
 * portal design (presets, texts, colours; preview, simulator, deploy) and a local portal folder
 * (check, audit, preview, simulator, deploy with progress). Each action reports in the status line.
 */
package com.obtelin.setup

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import javax.swing.JFileChooser

/** Serveurs hotspot du routeur : interface, profil, dossier de pages, clients connectés. */
internal suspend fun liveServers(engine: SetupEngine): List<LiveServer> {
    // Each of the three table reads throws on failure, so one unreadable table gives no list at
    // all; profiles and active sessions are read once and then matched to every server by name.
    val profiles = engine.client.listTable("/ip/hotspot/profile").getOrThrow()
    val active = engine.client.listTable("/ip/hotspot/active").getOrThrow()
    return engine.client.listTable("/ip/hotspot").getOrThrow().map { s ->
        val name = s["name"].orEmpty()
        // The page folder is the html-directory of the profile whose name equals the server's
        // profile, or empty when none matches; clients counts active rows whose server field is
        // this server's name; disabled holds only for the exact text "true".
        LiveServer(name, s["interface"].orEmpty(), s["profile"].orEmpty(),
            profiles.firstOrNull { it["name"] == s["profile"] }?.get("html-directory").orEmpty(),
            active.count { it["server"] == name }, s["disabled"] == "true")
    }
}

/**
 * The panel keeps every piece of state locally. Actions that talk to the router go through act,
 * and the busy flag greys out most of their buttons while one runs.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun LivePortalPanel(engine: SetupEngine) {
    val scope = rememberCoroutineScope()
    val servers = remember { mutableStateOf<List<LiveServer>>(emptyList()) }
    val design = remember { mutableStateOf(PortalDesign.load()) }
    val settings = remember { mutableStateOf(PortalSettings.load()) }
    val check = remember { mutableStateOf<FolderCheck?>(null) }
    val issues = remember { mutableStateOf<List<PortalIssue>>(emptyList()) }
    // Filled by the upload callback while files are sent, then emptied when the upload returns.
    val progress = remember { mutableStateOf("") }
    // A message starting with "Échec" is drawn in the error colour and any other in the success
    // colour, so failure texts must keep that prefix.
    val status = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }

    // Sets the status to "…" and runs the block; its returned text becomes the status, and any
    // exception becomes "Échec : " plus its message. The server list is then read again with
    // failures ignored, so an unreachable router keeps the previous list, and busy is cleared.
    fun act(block: suspend () -> String) = scope.launch {
        busy.value = true; status.value = "…"
        status.value = runCatching { block() }.getOrElse { "Échec : ${it.message}" }
        runCatching { servers.value = liveServers(engine) }
        busy.value = false
    }
    // The block fills the server list itself and act reads it once more afterwards, so the first
    // display costs two reads; a failed first read shows as an "Échec" status.
    LaunchedEffect(Unit) { act { servers.value = liveServers(engine); "${servers.value.size} serveur(s) hotspot" } }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (status.value.isNotBlank()) Text(status.value, color = if (status.value.startsWith("Échec")) C.Error else C.Success)
        Section("Serveurs hotspot") {
            if (servers.value.isEmpty()) Text("Aucun serveur hotspot sur ce routeur.", color = C.Muted)
            servers.value.forEach { s ->
                Row {
                    Text(s.name, fontWeight = FontWeight.SemiBold, color = if (s.disabled) C.Muted else C.Text, modifier = Modifier.width(160.dp))
                    Text("${s.iface} · profil ${s.profile} · pages /${s.dir.ifBlank { "—" }} · ${s.clients} client(s)" +
                        if (s.disabled) " · désactivé" else "", color = C.Text2)
                }
            }
            // The block only counts the servers for the message; the list on screen is replaced by
            // act's own read that follows.
            Button(enabled = !busy.value, onClick = { act { "${liveServers(engine).size} serveur(s) hotspot" } }) { Text("Actualiser") }
        }
        Section("Design du portail") {
            val d = design.value
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Picking a preset rebuilds the whole design from it and keeps only the business
                // name; a chip shows as selected when its id equals the design's presetId.
                PortalKit.presets.forEach { p ->
                    FilterChip(d.presetId == p.id, { design.value = PortalDesign.of(p, d.business) }, { Text("${p.name} · ${p.label}") })
                }
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each field writes a copy of the design as it was at the last recomposition;
                // edits stay in memory until Enregistrer saves them.
                OutlinedTextField(d.business, { design.value = d.copy(business = it) }, label = { Text("Établissement") }, singleLine = true, modifier = Modifier.width(220.dp))
                OutlinedTextField(d.emoji, { design.value = d.copy(emoji = it) }, label = { Text("Emoji") }, singleLine = true, modifier = Modifier.width(90.dp))
                OutlinedTextField(d.welcome, { design.value = d.copy(welcome = it) }, label = { Text("Bienvenue") }, singleLine = true, modifier = Modifier.width(240.dp))
                OutlinedTextField(d.tagline, { design.value = d.copy(tagline = it) }, label = { Text("Accroche") }, singleLine = true, modifier = Modifier.width(320.dp))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Each triple holds a label, the current value, and a setter that returns a copy
                // of the design with that one colour changed.
                listOf(
                    Triple("Principale", d.primary) { v: String -> d.copy(primary = v) },
                    Triple("Secondaire", d.secondary) { v: String -> d.copy(secondary = v) },
                    Triple("Accent", d.accent) { v: String -> d.copy(accent = v) },
                ).forEach { (label, value, set) ->
                    val ok = PortalKit.isColor(value)
                    // A valid value is parsed as base-16 and ORed with 0xFF000000 to force full
                    // opacity, for example "#1E88E5" gives 0xFF1E88E5; an invalid value shows an
                    // outline-coloured swatch and marks its field as an error.
                    Box(Modifier.size(22.dp).background(if (ok) Color(value.trim().removePrefix("#").toLong(16) or 0xFF000000) else C.Outline, RoundedCornerShape(4.dp)))
                    OutlinedTextField(value, { design.value = set(it) }, label = { Text(label) }, isError = !ok, singleLine = true, modifier = Modifier.width(130.dp))
                }
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Saving is checked through isSuccess, and the failure text keeps the "Échec"
                // prefix so that it shows in red.
                Button(onClick = { status.value = if (PortalDesign.save(d).isSuccess) "design enregistré" else "Échec : design non enregistré" }) { Text("Enregistrer") }
                // At most the first four .html entries of PortalKit.files get a preview button.
                PortalKit.files.filter { it.endsWith(".html") }.take(4).forEach { page ->
                    TextButton(onClick = { PortalKit.openPreview(d, page); status.value = "aperçu de $page ouvert" }) { Text("Aperçu $page") }
                }
                // The value that openPreview returns for the design, with no page given, is passed
                // straight to the simulator.
                TextButton(onClick = { PortalPreview.simulate(PortalKit.openPreview(d)); status.value = "simulateur ouvert" }) { Text("Simulateur") }
                // The deploy runs inside act, so its result text becomes the status and an
                // exception becomes an "Échec" message.
                Button(enabled = !busy.value, onClick = { act { engine.deployPortal(d) } }) { Text("Déployer sur le routeur") }
            }
        }
        Section("Dossier local de portail") {
            // When this is null only the path label, the chooser and the remote folder field are
            // shown; the row of folder actions below needs a folder.
            val folder = settings.value.folder
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(folder?.absolutePath ?: "aucun dossier choisi", color = if (folder != null) C.Text else C.Muted, modifier = Modifier.width(380.dp))
                // The dialog opens on the current folder. Choosing one turns on useFolder, saves
                // the settings, and clears the last check and audit, because those described the
                // previous folder.
                Button(onClick = {
                    val chooser = JFileChooser(folder).apply { fileSelectionMode = JFileChooser.DIRECTORIES_ONLY; dialogTitle = "Dossier de portail" }
                    if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                        settings.value = settings.value.copy(useFolder = true, localFolder = chooser.selectedFile.absolutePath)
                        PortalSettings.save(settings.value); check.value = null; issues.value = emptyList()
                    }
                }) { Text("Choisir…") }
                // Settings are saved on every keystroke; the text is cleaned with cleanDir only
                // when it is used for an upload.
                OutlinedTextField(settings.value.remoteDir, {
                    settings.value = settings.value.copy(remoteDir = it); PortalSettings.save(settings.value)
                }, label = { Text("Dossier sur le routeur") }, singleLine = true, modifier = Modifier.width(220.dp))
            }
            if (folder != null) FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The check runs directly in the click handler rather than through act, so it
                // leaves the status and the busy flag untouched.
                TextButton(onClick = { check.value = PortalFolderKit.check(folder) }) { Text("Vérifier") }
                TextButton(enabled = !busy.value, onClick = {
                    act {
                        // Collects the dst-host values of the walled-garden rules, skipping rows
                        // that have none; a failed read ends the audit with an "Échec" status.
                        val walled = engine.client.listTable("/ip/hotspot/walled-garden").getOrThrow().mapNotNull { it["dst-host"] }.toSet()
                        // The message counts only issues with a level above 0, while every issue
                        // is still listed below.
                        issues.value = PortalAudit.audit(folder, walled)
                        "audit : ${issues.value.count { it.level > 0 }} problème(s)"
                    }
                }) { Text("Auditer") }
                TextButton(onClick = { PortalPreview.open(folder); status.value = "aperçu ouvert" }) { Text("Aperçu") }
                TextButton(onClick = { PortalPreview.simulate(folder); status.value = "simulateur ouvert" }) { Text("Simulateur") }
                // Progress text is passed back through the callback as the upload runs and is
                // emptied once uploadPortalFolder returns.
                Button(enabled = !busy.value, onClick = {
                    act { engine.uploadPortalFolder(folder, PortalSettings.cleanDir(settings.value.remoteDir), true) { progress.value = it }.also { progress.value = "" } }
                }) { Text("Déployer sur le routeur") }
            }
            if (progress.value.isNotBlank()) Text("Envoi : ${progress.value}", color = C.Cyan)
            check.value?.let { c ->
                Text("${c.files.size} fichier(s), ${c.bytes / 1024} Ko" + (if (c.ok) " · prêt" else " · refusé"), color = if (c.ok) C.Success else C.Error)
                if (c.missing.isNotEmpty()) Text("Manquants : ${c.missing.joinToString()}", color = C.Amber)
                c.skipped.forEach { Text("Ignoré : $it", color = C.Text2) }
            }
            // Level 2 is drawn in the error colour, level 1 in amber, and any other level in the
            // secondary text colour.
            issues.value.forEach { i -> Text(i.text, color = when (i.level) { 2 -> C.Error; 1 -> C.Amber; else -> C.Text2 }) }
        }
    }
}
