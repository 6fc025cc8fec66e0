/*
 * Tab 4, bandwidth: the line plan (speeds, share used, burst, fair sharing, a guaranteed share per
 * plan, warnings for plans the line cannot hold) applied or removed, the simple queues with the
 * dedicated clients' removal, a new dedicated client, and the line quality. The panel reloads on
 * open and after each action, which reports in the status line.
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
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** Relit les profils hotspot et les files simples. */
internal suspend fun bandwidthPanelReload(
    engine: SetupEngine,
    profiles: MutableState<List<HsProfile>>,
    queues: MutableState<List<QueueRow>>,
) {
    // Profiles are read before queues. If hotspotProfiles throws, queues is not read and the
    // exception goes to the caller.
    profiles.value = engine.hotspotProfiles()
    queues.value = engine.queues()
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun BandwidthPanel(engine: SetupEngine) {
    val scope = rememberCoroutineScope()
    val profiles = remember { mutableStateOf<List<HsProfile>>(emptyList()) }
    val queues = remember { mutableStateOf<List<QueueRow>>(emptyList()) }
    // The line plan is loaded once when the panel opens. Edits change only this state until
    // "Appliquer" hands it to applyLinePlan.
    val line = remember { mutableStateOf(LinePlan.load()) }
    // Guaranteed shares are kept per profile name. Only names with a share above zero are seeded
    // on open.
    val guaranteed = remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    val client = remember { mutableStateOf(DedicatedClient("", "", "10M/10M")) }
    val quality = remember { mutableStateOf<LineQuality?>(null) }
    val status = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }

    // It works like the runner of the other panels: busy and "…", then the block's message or
    // "Échec : …". The re-read after the block goes through reloadBandwidthPanel with its errors
    // ignored, and busy is cleared last.
    fun act(block: suspend () -> String) = scope.launch {
        busy.value = true; status.value = "…"
        status.value = runCatching { block() }.getOrElse { "Échec : ${it.message}" }
        runCatching { reloadBandwidthPanel(engine, profiles, queues) }
        busy.value = false
    }
    LaunchedEffect(Unit) {
        // join waits until the launched action, including its re-read step, has ended. Only then
        // are the guaranteed shares derived from profiles, each rate going through
        // guaranteedPercent, with zero shares dropped.
        act { "${engine.queues().size} file(s) simple(s)" }.join()
        guaranteed.value = profiles.value.associate { it.name to guaranteedPercent(it.rate) }.filterValues { it > 0 }
    }
    fun num(v: String) = v.replace(',', '.').filter { it.isDigit() || it == '.' }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (status.value.isNotBlank()) Text(status.value, color = if (status.value.startsWith("Échec")) C.Error else C.Success)
        Section("Débit de la ligne") {
            val l = line.value
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalArrangement = Arrangement.Center) {
                // Zero is shown as an empty field, and a whole number loses its ".0", so 20.0
                // displays as "20".
                OutlinedTextField(if (l.downMbps == 0.0) "" else l.downMbps.toString().removeSuffix(".0"), { line.value = l.copy(downMbps = num(it).toDoubleOrNull() ?: 0.0) },
                    label = { Text("Réception (Mb/s)") }, singleLine = true, modifier = Modifier.width(150.dp))
                OutlinedTextField(if (l.upMbps == 0.0) "" else l.upMbps.toString().removeSuffix(".0"), { line.value = l.copy(upMbps = num(it).toDoubleOrNull() ?: 0.0) },
                    label = { Text("Envoi (Mb/s)") }, singleLine = true, modifier = Modifier.width(150.dp))
                // At most three digits, clamped to 1..100, so "250" gives 100 and "0" gives 1. An
                // empty or unreadable field resets to 92.
                OutlinedTextField(l.usePercent.toString(), { line.value = l.copy(usePercent = it.filter(Char::isDigit).take(3).toIntOrNull()?.coerceIn(1, 100) ?: 92) },
                    label = { Text("Part utilisée (%)") }, singleLine = true, modifier = Modifier.width(140.dp))
                Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(l.burst, { line.value = l.copy(burst = it) }); Text("Accélération (burst)") }
                Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(l.fair, { line.value = l.copy(fair = it) }); Text("Partage équitable") }
            }
            // Only profiles with a rate get a guaranteed-share field. The label shows the rate up
            // to its first space.
            val plans = profiles.value.filter { it.rate.isNotBlank() }
            if (plans.isNotEmpty()) FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each share keeps at most three digits, clamped to 0..100. An empty field stores
                // 0 rather than removing the entry.
                plans.forEach { p ->
                    OutlinedTextField(guaranteed.value[p.name]?.toString().orEmpty(), { v ->
                        guaranteed.value = guaranteed.value + (p.name to (v.filter(Char::isDigit).take(3).toIntOrNull()?.coerceIn(0, 100) ?: 0))
                    }, label = { Text("${p.name} (${p.rate.substringBefore(' ')}) : % garanti") }, singleLine = true, modifier = Modifier.width(230.dp))
                }
            }
            planWarnings(l, profiles.value.map { it.name to it.rate }).forEach { Text(it, color = C.Amber) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Applying needs a reception speed above zero. The guaranteed map is sent as
                // edited, zero entries included.
                Button(enabled = !busy.value && l.downMbps > 0, onClick = { act { engine.applyLinePlan(l, guaranteed.value) } }) { Text("Appliquer") }
                TextButton(enabled = !busy.value, onClick = { act { engine.removeLinePlan() } }) { Text("Retirer la régulation", color = C.Error) }
            }
        }
        Section("Files simples") {
            if (queues.value.isEmpty()) Text("Aucune file.", color = C.Muted)
            queues.value.forEach { q ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(q.name, fontWeight = FontWeight.SemiBold, color = if (q.dynamic) C.Muted else C.Text, modifier = Modifier.width(200.dp))
                    // A guarantee is shown unless it is blank or "0/0", and a parent unless it is
                    // blank or "none". A blank rate is shown as "0/0".
                    Text("${q.target} · max ${q.maxLimit}" + (q.limitAt.takeIf { it.isNotBlank() && it != "0/0" }?.let { " · garanti $it" } ?: "") +
                        (q.parent.takeIf { it.isNotBlank() && it != "none" }?.let { " · sous $it" } ?: "") + " · débit ${q.rate.ifBlank { "0/0" }}",
                        color = C.Text2, modifier = Modifier.width(560.dp))
                    // Only queues whose name starts with "jpc-vip-" offer removal, and
                    // removeQueueClient does the work.
                    if (q.name.startsWith("jpc-vip-")) TextButton(enabled = !busy.value, onClick = { act { removeQueueClient(engine, q) } }) { Text("Retirer", color = C.Error) }
                }
            }
        }
        Section("Client à débit dédié") {
            val c = client.value
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalArrangement = Arrangement.Center) {
                OutlinedTextField(c.name, { client.value = c.copy(name = it) }, label = { Text("Nom") }, singleLine = true, modifier = Modifier.width(160.dp))
                OutlinedTextField(c.target, { client.value = c.copy(target = it.trim()) }, label = { Text("IP ou MAC") }, singleLine = true, modifier = Modifier.width(200.dp))
                OutlinedTextField(c.rate, { client.value = c.copy(rate = it.trim()) }, label = { Text("Débit (envoi/réception)") }, singleLine = true, modifier = Modifier.width(180.dp))
                // It keeps the digits, at most three, and falls back to 0. This field applies no
                // clamping.
                OutlinedTextField(c.guaranteedPercent.toString(), { client.value = c.copy(guaranteedPercent = it.filter(Char::isDigit).take(3).toIntOrNull() ?: 0) },
                    label = { Text("% garanti") }, singleLine = true, modifier = Modifier.width(110.dp))
                Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(c.bypassPortal, { client.value = c.copy(bypassPortal = it) }); Text("Sans ticket") }
                // Adding needs both a name and a target.
                Button(enabled = !busy.value && c.name.isNotBlank() && c.target.isNotBlank(), onClick = { act { engine.addDedicatedClient(c) } }) { Text("Ajouter") }
            }
        }
        Section("Qualité de la ligne") {
            quality.value?.let { q ->
                Text("latence ${q.avgMs?.let { "$it ms" } ?: "—"} · gigue ${q.jitterMs?.let { "$it ms" } ?: "—"} · pertes ${q.lossPercent} %")
                // Only the exact verdict "ligne stable" shows in green, any other in amber.
                Text(q.verdict, color = if (q.verdict == "ligne stable") C.Success else C.Amber)
            }
            // The measurement is stored inside the block, so a failure leaves the previous result
            // on screen. The "20 pings" in the status is fixed text.
            Button(enabled = !busy.value, onClick = { act { quality.value = engine.lineQuality(); "qualité mesurée (20 pings)" } }) { Text("Mesurer") }
        }
    }
}
