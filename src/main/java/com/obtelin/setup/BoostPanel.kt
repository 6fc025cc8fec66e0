/*
 * Tab 19, tunnel boost: pick one of the router's tunnel interfaces and site categories, apply (the
 * chosen sites leave through the tunnel, replacing any earlier boost), see what is on, turn it off.
 * The panel reads the router again after each action, which reports in the status line.
 */
package com.obtelin.setup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obtelin.ticket.data.boost.SmartTunnel
import com.obtelin.ticket.data.filter.SiteFilter
import com.obtelin.ticket.data.security.routerOps
import kotlinx.coroutines.launch

/** Libellé d'une catégorie du boost. */
@Composable
internal fun TunnelCategoryLabel(c: SiteFilter.Category) = Text(c.label)

/** Les catégories du boost, une puce chacune, sur plusieurs lignes au besoin. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun TunnelSection(cats: MutableState<Set<String>>) =
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { TunnelCategoryChips(cats)(this) }

@Composable
internal fun BoostPanel(engine: SetupEngine) {
    val scope = rememberCoroutineScope()
    // Built once and kept across recompositions, always over the operations of the client the
    // engine held at that moment.
    val boost = remember { SmartTunnel(routerOps(engine.client)) }
    val tunnels = remember { mutableStateOf<List<String>>(emptyList()) }
    val iface = remember { mutableStateOf("") }
    val cats = remember { mutableStateOf<Set<String>>(emptySet()) }
    val on = remember { mutableStateOf<SmartTunnel.State?>(null) }
    val status = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }

    // If the chosen interface is no longer in the tunnel list, the choice falls to the active
    // boost's interface, then to the first tunnel, then to "".
    suspend fun reload() {
        tunnels.value = boost.tunnels()
        on.value = boost.state()
        if (iface.value !in tunnels.value) iface.value = on.value?.iface ?: tunnels.value.firstOrNull().orEmpty()
    }
    // Same runner as the other panels: busy and "…", the block's message or "Échec : …", a re-read
    // with its errors ignored, then busy cleared.
    fun act(block: suspend () -> String) = scope.launch {
        busy.value = true; status.value = "…"
        status.value = runCatching { block() }.getOrElse { "Échec : ${it.message}" }
        runCatching { reload() }
        busy.value = false
    }
    LaunchedEffect(Unit) {
        // Categories are taken from the active boost only on open. Later reloads leave the ticked
        // chips as the user set them.
        act { reload(); on.value?.let { cats.value = it.categories.toSet() }; "${tunnels.value.size} tunnel(s) sur le routeur" }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (status.value.isNotBlank()) Text(status.value, color = if (status.value.startsWith("Échec")) C.Error else C.Success)
        Section("Accélérer des sites par un tunnel") {
            Text("Les sites des catégories choisies passent par le tunnel ; le reste garde la ligne Internet.", color = C.Text2)
            // With no tunnel there are no chips, so iface stays blank and "Appliquer" stays
            // disabled.
            if (tunnels.value.isEmpty()) Text("Aucun tunnel (WireGuard, L2TP, SSTP, OpenVPN, PPTP) sur ce routeur.", color = C.Muted)
            else ChipRow(tunnels.value, iface.value, { it }) { iface.value = it }
            TunnelSection(cats)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Applying needs an interface and at least one category.
                Button(enabled = !busy.value && iface.value.isNotBlank() && cats.value.isNotEmpty(),
                    onClick = { act { boost.apply(iface.value, cats.value) } }) { Text("Appliquer") }
                // Turning off is offered only while state() reports an active boost.
                TextButton(enabled = !busy.value && on.value != null, onClick = { act { boost.off() } }) { Text("Couper le boost", color = C.Error) }
            }
        }
        Section("En place") {
            on.value?.let { s ->
                Text("Par ${s.iface} : " + s.categories.joinToString { SmartTunnel.category(it)?.label ?: it })
            } ?: Text("Aucun boost actif.", color = C.Muted)
        }
    }
}
