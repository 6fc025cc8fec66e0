/*
 * Tab 5, access: the FUP of the plans (install, remove, users slowed down and their reset), the
 * remembered login, the IP bindings, the devices the hotspot sees (one click: no portal), the
 * Ethernet ports (portal or free) and the site filter. Each action reports in the status line.
 */
package com.obtelin.setup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * The account parameter is not read in this body. Every list below starts empty and is filled by
 * reload, so the sections show nothing until the first read of the router ends.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun AccessPanel(engine: SetupEngine, @Suppress("UNUSED_PARAMETER") account: CloudAccount) {
    val scope = rememberCoroutineScope()
    val plans = remember { mutableStateOf<List<PlanDraft>>(emptyList()) }
    val fup = remember { mutableStateOf<List<HsUser>>(emptyList()) }
    val memo = remember { mutableStateOf<RememberState?>(null) }
    val days = remember { mutableStateOf("") }
    val bindings = remember { mutableStateOf<List<Binding>>(emptyList()) }
    val hosts = remember { mutableStateOf<List<HsHost>>(emptyList()) }
    val ports = remember { mutableStateOf<List<PortInfo>>(emptyList()) }
    // The binding form holds MAC, IP and type in one Triple, starting on BYPASSED. Each field edit
    // replaces the whole Triple, and the note lives in its own state beside it.
    val form = remember { mutableStateOf(Triple("", "", BindType.BYPASSED)) }
    val note = remember { mutableStateOf("") }
    val status = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }

    // Reads the router one call at a time in a fixed order. If a call throws, the states after it
    // keep their old values. The day count is seeded only while its field is blank, so a number
    // the user typed survives every reload.
    suspend fun reload() {
        plans.value = engine.routerPlans()
        fup.value = engine.fupUsers()
        memo.value = engine.rememberState()
        bindings.value = engine.bindings()
        hosts.value = engine.hotspotHosts()
        ports.value = engine.ports()
        if (days.value.isBlank()) days.value = (AccessKit.cookieMinutes(plans.value) / 1440).toString()
    }
    // The shared runner for every button. It marks the panel busy, which disables the buttons, and
    // shows "…". It stores either the block's message or "Échec : …", then re-reads the router
    // whatever the outcome, with reload errors swallowed. Only after that does it clear busy, so
    // the lists already show the router's state after the action.
    fun act(block: suspend () -> String) = scope.launch {
        busy.value = true; status.value = "…"
        status.value = runCatching { block() }.getOrElse { "Échec : ${it.message}" }
        runCatching { reload() }
        busy.value = false
    }
    // The first load goes through act so that a failure lands in the status line. reload therefore
    // runs twice, once inside the block to count bindings and hosts, and once more because act
    // reloads after every block.
    LaunchedEffect(Unit) { act { reload(); "${bindings.value.size} liaison(s), ${hosts.value.size} appareil(s)" } }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The colour depends only on the "Échec" prefix that act adds on failure.
        if (status.value.isNotBlank()) Text(status.value, color = if (status.value.startsWith("Échec")) C.Error else C.Success)
        Section("Vitesse réduite au-delà du volume (FUP)") {
            // The rules are derived from the plans last read. When the list is empty, "Activer le
            // FUP" stays disabled.
            val rules = AccessKit.fupRules(plans.value)
            Text(if (rules.isEmpty()) "Aucun forfait n'a de palier FUP (voir l'onglet Forfaits)."
                else rules.joinToString(" · ") { "${it.profile} : au-delà de ${PlanDraft.mb(it.bytes / 1048576)} → ${it.slowProfile}" }, color = C.Text2)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(enabled = !busy.value && rules.isNotEmpty(), onClick = { act { engine.installFup(rules) } }) { Text("Activer le FUP") }
                // Removal is an install with an empty rule list. A blank answer from the engine
                // becomes "aucun FUP à retirer".
                TextButton(enabled = !busy.value, onClick = { act { engine.installFup(emptyList()).ifBlank { "aucun FUP à retirer" } } }) { Text("Retirer le FUP", color = C.Error) }
            }
            fup.value.forEach { u ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("${u.name} · ${u.profile} · ${u.bytes / 1048576} Mo", modifier = Modifier.width(360.dp))
                    // The result of resetFup is ignored, and the status line shows a fixed message
                    // naming the user.
                    TextButton(enabled = !busy.value, onClick = { act { engine.resetFup(u); "${u.name} revient à sa vitesse normale" } }) { Text("Rétablir la vitesse") }
                }
            }
        }
        Section("Connexion mémorisée") {
            // Stays empty until rememberState has answered once.
            memo.value?.let { r ->
                Text(if (r.enabled) "Active (${r.lifetime}${if (r.macCookie) ", appareil reconnu" else ""}) sur ${r.profiles.joinToString()}"
                    else "Inactive : chaque connexion redemande le code.", color = C.Text2)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Only digits are kept, at most two, so the field holds 0 to 99 days.
                OutlinedTextField(days.value, { days.value = it.filter(Char::isDigit).take(2) }, label = { Text("Durée (jours)") }, singleLine = true, modifier = Modifier.width(130.dp))
                // Days are turned into minutes: "7" gives 10080 and an empty field falls back to 1
                // day, giving 1440. Disabling sends the same duration.
                Button(enabled = !busy.value, onClick = { act { engine.applyRemember(true, (days.value.toLongOrNull() ?: 1) * 1440) } }) { Text("Activer") }
                TextButton(enabled = !busy.value, onClick = { act { engine.applyRemember(false, (days.value.toLongOrNull() ?: 1) * 1440) } }) { Text("Désactiver") }
            }
        }
        Section("Liaisons IP (appareils)") {
            val (mac, ip, type) = form.value
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalArrangement = Arrangement.Center) {
                // Trimming on each keystroke means MAC and IP can never hold leading or trailing
                // spaces.
                OutlinedTextField(mac, { form.value = Triple(it.trim(), ip, type) }, label = { Text("MAC") }, singleLine = true, modifier = Modifier.width(190.dp))
                OutlinedTextField(ip, { form.value = Triple(mac, it.trim(), type) }, label = { Text("IP") }, singleLine = true, modifier = Modifier.width(150.dp))
                OutlinedTextField(note.value, { note.value = it }, label = { Text("Note") }, singleLine = true, modifier = Modifier.width(160.dp))
                BindType.entries.forEach { t -> FilterChip(type == t, { form.value = Triple(mac, ip, t) }, { Text(t.label) }) }
                // The form is not cleared after adding, so pressing again sends the same values.
                Button(enabled = !busy.value, onClick = { act { engine.addBinding(mac, ip, type, note.value); "liaison ${type.label.lowercase()} enregistrée" } }) { Text("Ajouter") }
            }
            bindings.value.forEach { b ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A blank MAC or address is shown as "—", since a binding can lack either one.
                    Text("${b.mac.ifBlank { "—" }} · ${b.address.ifBlank { "—" }} · ${b.type.label} · ${b.comment}", modifier = Modifier.width(520.dp))
                    TextButton(enabled = !busy.value, onClick = { act { engine.removeBinding(b.id); "liaison retirée" } }) { Text("Retirer", color = C.Error) }
                }
            }
        }
        Section("Appareils vus par le hotspot") {
            if (hosts.value.isEmpty()) Text("Aucun appareil.", color = C.Muted)
            hosts.value.forEach { h ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Order matters: a host that is both bypassed and authorized reads "sans
                    // portail".
                    Text("${h.name.ifBlank { "?" }} · ${h.mac} · ${h.address} · " + when {
                        h.bypassed -> "sans portail"; h.authorized -> "connecté"; else -> "au portail"
                    }, modifier = Modifier.width(520.dp))
                    // Only hosts still behind the portal get this button. It adds a BYPASSED
                    // binding by MAC alone, with a blank IP and the host name as its comment. The
                    // status falls back to the MAC when the name is blank.
                    if (!h.bypassed) TextButton(enabled = !busy.value, onClick = {
                        act { engine.addBinding(h.mac, "", BindType.BYPASSED, h.name); "${h.name.ifBlank { h.mac }} passe sans portail" }
                    }) { Text("Sans portail") }
                }
            }
        }
        Section("Ports du routeur") {
            ports.value.forEach { p ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(p.iface, fontWeight = FontWeight.SemiBold, modifier = Modifier.width(100.dp))
                    Text("${p.mode.label}${if (p.bridge.isNotBlank()) " (${p.bridge})" else ""}${if (p.running) " · branché" else ""}", color = C.Text2, modifier = Modifier.width(300.dp))
                    // PORTAL and OTHER ports can be freed with true, and FREE ports can be put
                    // back behind the portal with false. A mode outside these three shows no
                    // button.
                    if (p.mode == PortMode.PORTAL || p.mode == PortMode.OTHER) TextButton(enabled = !busy.value, onClick = { act { engine.setPortMode(p.iface, true) } }) { Text("Sans portail") }
                    if (p.mode == PortMode.FREE) TextButton(enabled = !busy.value, onClick = { act { engine.setPortMode(p.iface, false) } }) { Text("Derrière le portail") }
                }
            }
        }
        // The site filter gets the plans from the latest reload, so it follows each refresh.
        SiteFilterSection(engine, plans.value)
    }
}
