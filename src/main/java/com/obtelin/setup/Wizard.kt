/*
 * The setup wizard's reads and small actions: refresh the audit and derive the options from it,
 * ask the full device mode, the internet test state, the PC's address towards the router, and the
 * switch row used by its pages.
 */
package com.obtelin.setup

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import com.obtelin.ticket.data.setup.RouterAutoSetup
import java.net.DatagramSocket
import java.net.InetAddress

/** Relit le routeur : audit, options qui en découlent, ports du pont ; la demande de mode reste tant qu'elle est en attente. */
internal suspend fun refresh(
    engine: SetupEngine,
    audit: MutableState<RouterAutoSetup.Audit?>,
    opts: MutableState<RouterAutoSetup.Options?>,
    bridgePorts: MutableState<Set<String>>,
    modeRequested: MutableState<String?>,
) {
    engine.ensureLive()
    val a = RouterAutoSetup.audit(engine.client)
    audit.value = a
    opts.value = RouterAutoSetup.Options(
        identity = a.identity, wan = a.wan, ssid = a.ssid.orEmpty(),
        gateway = a.lanAddress?.substringBefore('/') ?: RouterAutoSetup.Options().gateway,
    )
    bridgePorts.value = engine.client.listTable("/interface/bridge/port").getOrDefault(emptyList()).mapNotNull { it["interface"] }.toSet()
    if (!engine.deviceModeState().pending) modeRequested.value = null
}

/** Demande le mode appareil complet, avec hotspot, planificateur et fetch s'ils sont bloqués ; rend le mode demandé. */
internal suspend fun SetupEngine.requestDeviceMode(audit: RouterAutoSetup.Audit): Result<String> = runCatching {
    val mode = RouterAutoSetup.fullModeName(audit.version)
    requestMode(mode, listOf("hotspot", "scheduler", "fetch").filter { it in audit.blockedFeatures }.associateWith { true })
    mode
}

internal fun setInternetTest(state: MutableState<Boolean?>, ok: Boolean) { state.value = ok }

/** Adresse IPv4 de ce PC vers [host] (aucun paquet n'est envoyé). */
internal fun pcAddressFor(engine: SetupEngine, host: String): String? = runCatching {
    DatagramSocket().use { it.connect(InetAddress.getByName(engine.config?.apiHost ?: host), 9); it.localAddress.hostAddress }
}.getOrNull()

/** Ligne à interrupteur : titre, explication. */
@Composable
internal fun Toggle(title: String, hint: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) { Text(title); Text(hint, color = C.Text2, fontSize = 12.sp) }
        Switch(checked, onCheckedChange)
    }
}
