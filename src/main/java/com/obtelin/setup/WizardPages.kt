/*
 * Tab 1, the setup wizard's pages: a page bar with Précédent/Suivant, the options loaded from the
 * router, then DIAG (audit, device mode request), WAN, BRIDGE, ZONE, SYSTEM and REVIEW (every
 * choice, and where this PC sits and what it will live through).
 */
package com.obtelin.setup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obtelin.ticket.data.setup.RouterAutoSetup
import com.obtelin.ticket.data.setup.RouterAutoSetup.WanMode
import com.obtelin.ticket.data.setup.RouterAutoSetup.WifiSecurity
import kotlinx.coroutines.launch

/** « Demander le mode appareil » quand des fonctions utiles sont bloquées. */
@Composable
internal fun DeviceModeRequest(s: MainState, a: RouterAutoSetup.Audit) {
    // Holds the request time in epoch milliseconds. At 0, no time is added to the message.
    val at = remember { mutableStateOf(0L) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // Nothing is drawn when the audit lists no blocked feature.
    if (a.blockedFeatures.isEmpty()) return
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // busy is raised and any old error cleared before launching. RequestModeAction receives
        // every state holder it may update.
        Button(enabled = !busy.value, onClick = {
            busy.value = true; error.value = null
            s.scope.launch { RequestModeAction(s.engine, a, s.modeRequested, at, error, busy)() }
        }) { Text("Demander le mode appareil") }
        // The request time is shown as local time without nanoseconds, for example 14:05:33.
        s.modeRequested.value?.let { m ->
            Text("Mode « $m » demandé" + (if (at.value > 0) " à ${java.time.Instant.ofEpochMilli(at.value).atZone(java.time.ZoneId.systemDefault()).toLocalTime().withNano(0)}" else "") +
                " : appuyez brièvement sur le bouton du routeur (ou débranchez-le) pour confirmer.", color = C.Amber)
        }
        error.value?.let { Text(it, color = C.Error) }
    }
}

/**
 * Nothing is drawn until an audit exists. Then comes the page bar, then the current page. Every
 * option edit goes through set, which replaces the whole Options value in s.opts, so the pages
 * always share one copy.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun WizardPages(s: MainState, diag: @Composable () -> Unit) {
    val a = s.audit.value ?: return
    val testWan = remember { mutableStateOf<Boolean?>(null) }
    // The business name comes from the zone's portal design, else from the saved portal design.
    val business = remember { mutableStateOf(s.zone.value.portal?.business ?: PortalDesign.load().business) }
    val refresh = RefreshAction(s.engine, s.audit, s.opts, s.bridgePorts, s.modeRequested)
    // Keyed on the audit, so this runs again for each new audit. It refreshes the options only
    // while none are loaded, then works out the PC's address and port towards the router.
    LaunchedEffect(a) {
        if (s.opts.value == null) runCatching { refresh() }
        // A failed address lookup leaves an empty string, which the review turns into null.
        s.pcIp.value = pcAddressFor(s.engine, s.host.value).orEmpty()
        s.pcPort.value = runCatching { s.engine.pcPort(s.host.value) }.getOrNull()
    }
    // The RUN page appears in the bar only once there are steps.
    val pages = Page.entries.filter { it != Page.RUN || s.steps.value.isNotEmpty() }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.Center) {
        pages.forEach { p -> FilterChip(s.page.value == p, { s.page.value = p }, { Text(p.label) }) }
        // Précédent moves by ordinal over all entries, and is disabled on the first page.
        TextButton(enabled = s.page.value.ordinal > 0, onClick = { s.page.value = Page.entries[s.page.value.ordinal - 1] }) { Text("Précédent") }
        // Suivant is disabled on the last page of the filtered list.
        TextButton(enabled = s.page.value.ordinal < pages.size - 1, onClick = { s.page.value = Page.entries[s.page.value.ordinal + 1] }) { Text("Suivant") }
        TextButton(onClick = { s.scope.launch { runCatching { refresh() } } }) { Text("Actualiser") }
    }
    // Until the options are loaded, only this text is shown. The return ends the composable after
    // drawing it.
    val o = s.opts.value ?: return Text("Lecture des réglages du routeur…", color = C.Muted)
    fun set(n: RouterAutoSetup.Options) { s.opts.value = n }
    // field returns a composable lambda, which each use invokes with the trailing (). Passing ok =
    // false marks the field as an error.
    fun field(label: String, v: String, w: Int = 200, ok: Boolean = true, on: (String) -> Unit) =
        @Composable { OutlinedTextField(v, on, label = { Text(label) }, isError = !ok, singleLine = true, modifier = Modifier.width(w.dp)) }
    // LAN port choices leave out the chosen WAN, or the audited WAN when none is chosen.
    val lanPorts = a.ports.map { it.name }.filter { it != (o.wan ?: a.wan) }
    when (s.page.value) {
        Page.DIAG -> diag()
        Page.RUN -> RunPage(s)
        Page.WAN -> Section("${Page.WAN.label} — ${Page.WAN.hint}") {
            // Wireless ports are never offered as WAN.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { a.ports.filter { !it.isWireless }.forEach { p -> FilterChip(o.wan == p.name, { set(o.copy(wan = p.name)) }, { Text(p.name) }) } }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                listOf(WanMode.DHCP to "DHCP (automatique)", WanMode.STATIC to "IP fixe", WanMode.PPPOE to "PPPoE").forEach { (m, l) -> FilterChip(o.wanMode == m, { set(o.copy(wanMode = m)) }, { Text(l) }) }
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (o.wanMode == WanMode.STATIC) {
                    field("Adresse (ex. 10.0.0.2/24)", o.staticAddress, 220) { set(o.copy(staticAddress = it.trim())) }()
                    // A blank gateway is accepted. Otherwise it must be a valid IP.
                    field("Passerelle", o.staticGateway, ok = o.staticGateway.isBlank() || AccessKit.validIp(o.staticGateway)) { set(o.copy(staticGateway = it.trim())) }()
                }
                if (o.wanMode == WanMode.PPPOE) {
                    field("Identifiant PPPoE", o.pppoeUser) { set(o.copy(pppoeUser = it.trim())) }()
                    field("Mot de passe PPPoE", o.pppoePassword) { set(o.copy(pppoePassword = it)) }()
                }
                // Spaces are removed from the DNS list as it is typed.
                field("Serveurs DNS", o.dnsServers, 240) { set(o.copy(dnsServers = it.replace(" ", ""))) }()
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The verdict is reset to null, hiding the old result until the test reports.
                Button(onClick = { testWan.value = null; s.scope.launch { InternetTestAction(s.engine, testWan)() } }) { Text("Tester Internet") }
                testWan.value?.let { Text(if (it) "Internet répond depuis le routeur" else "Pas de réponse d'Internet depuis le routeur", color = if (it) C.Success else C.Error) }
            }
        }
        Page.BRIDGE -> Section("${Page.BRIDGE.label} — ${Page.BRIDGE.hint}") {
            // A null bridgePorts means automatic, using the ports the router already has. The
            // first chip tap turns it into an explicit set: with {ether2, ether3} on the router,
            // tapping ether4 gives {ether2, ether3, ether4}.
            val chosen = o.bridgePorts ?: s.bridgePorts.value
            Text(if (o.bridgePorts == null) "Ports du réseau local : automatique (${s.bridgePorts.value.sorted().joinToString()})" else "Ports choisis : ${chosen.sorted().joinToString()}", color = C.Text2)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                lanPorts.forEach { p -> FilterChip(p in chosen, { set(o.copy(bridgePorts = if (p in chosen) chosen - p else chosen + p)) }, { Text(p) }) }
                TextButton(onClick = { set(o.copy(bridgePorts = null)) }) { Text("Automatique") }
            }
            // The default pool derived from the gateway is shown in the labels. The review uses it
            // for any blank start or end.
            val pool = RouterAutoSetup.defaultPool(o.gateway)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                field("Passerelle du réseau local", o.gateway, ok = AccessKit.validIp(o.gateway)) { set(o.copy(gateway = it.trim())) }()
                field("Début DHCP (${pool.first})", o.poolStart, ok = o.poolStart.isBlank() || AccessKit.validIp(o.poolStart)) { set(o.copy(poolStart = it.trim())) }()
                field("Fin DHCP (${pool.second})", o.poolEnd, ok = o.poolEnd.isBlank() || AccessKit.validIp(o.poolEnd)) { set(o.copy(poolEnd = it.trim())) }()
            }
        }
        Page.ZONE -> Section("${Page.ZONE.label} — ${Page.ZONE.hint}") {
            val z = s.zone.value
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalArrangement = Arrangement.Center) {
                field("Nom du Wi-Fi (SSID)", o.ssid) { set(o.copy(ssid = it)) }()
                listOf(WifiSecurity.OPEN to "Ouvert (portail)", WifiSecurity.WPA to "WPA2/WPA3", WifiSecurity.KEEP to "Inchangé").forEach { (w, l) -> FilterChip(o.wifiSecurity == w, { set(o.copy(wifiSecurity = w)) }, { Text(l) }) }
                // The key field shows an error while it has fewer than 8 characters.
                if (o.wifiSecurity == WifiSecurity.WPA) field("Clé Wi-Fi (8 caractères min.)", o.wifiKey, 230, o.wifiKey.length >= 8) { set(o.copy(wifiKey = it)) }()
            }
            Toggle("Hotspot (portail de connexion)", "Les clients passent par la page de tickets", o.hotspot) { set(o.copy(hotspot = it)) }
            if (o.hotspot) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.Center) {
                    field("Établissement", business.value, 220) { business.value = it }()
                    // Each domain chip comes from the business name and sets dnsName exactly.
                    BusinessKit.domains(business.value).forEach { d -> FilterChip(o.dnsName == d, { set(o.copy(dnsName = d)) }, { Text(d) }) }
                    // A typed domain is trimmed and lower-cased. A blank one is not flagged.
                    field("Adresse du portail", o.dnsName, 200, o.dnsName.isBlank() || RouterAutoSetup.validPortalDomain(o.dnsName)) { set(o.copy(dnsName = it.trim().lowercase())) }()
                }
                PortalToggleRow(s.zone)
                // Le nom saisi va au design du portail, dès qu'il est choisi et à chaque frappe.
                LaunchedEffect(s.zone.value.portal != null, business.value) {
                    // When the portal's business differs from the typed name, a copy with the new
                    // name replaces the portal in the zone. The keys rerun this when a portal
                    // appears and on each keystroke.
                    s.zone.value.portal?.takeIf { it.business != business.value }?.let { s.zone.value = s.zone.value.copy(portal = it.copy(business = business.value)) }
                }
            }
            Text("Forfaits à installer :", color = C.Text2)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Plans match by profileName, so tapping a chip removes a selected plan or appends
                // an unselected one.
                PlanDraft.load().forEach { p -> FilterChip(z.plans.any { it.profileName == p.profileName }, {
                    s.zone.value = z.copy(plans = if (z.plans.any { it.profileName == p.profileName }) z.plans.filterNot { it.profileName == p.profileName } else z.plans + p)
                }, { Text(p.name) }) }
            }
            // The currency is trimmed, upper-cased and cut to 5 characters.
            field("Devise", z.currency, 110) { s.zone.value = z.copy(currency = it.trim().uppercase().take(5)) }()
            Toggle("Ticket de test", "Un ticket créé à la fin pour essayer le portail", z.testVoucher) { s.zone.value = z.copy(testVoucher = it) }
            Toggle("Connexion mémorisée", "Les clients ne retapent pas leur code avant l'expiration", z.remember) { s.zone.value = z.copy(remember = it) }
        }
        Page.SYSTEM -> Section("${Page.SYSTEM.label} — ${Page.SYSTEM.hint}") {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalArrangement = Arrangement.Center) {
                field("Nom du routeur", o.identity, 220) { set(o.copy(identity = it)) }()
                // This button shows the identity derived from the business name and applies it.
                if (business.value.isNotBlank()) TextButton(onClick = { set(o.copy(identity = BusinessKit.identity(business.value))) }) { Text("« ${BusinessKit.identity(business.value)} »") }
                field("Fuseau horaire", o.timezone, 220) { set(o.copy(timezone = it.trim())) }()
                // An empty password is valid and means no change. Lengths of 1 to 7 show an error.
                field("Nouveau mot de passe admin (8 min.)", s.adminPassword.value, 280, s.adminPassword.value.isEmpty() || s.adminPassword.value.length >= 8) { s.adminPassword.value = it }()
            }
        }
        Page.REVIEW -> Section("${Page.REVIEW.label} — ${Page.REVIEW.hint}") {
            // Blank DHCP bounds are shown with these default values.
            val pool = RouterAutoSetup.defaultPool(o.gateway)
            listOf(
                "Nom" to o.identity.ifBlank { a.identity },
                "Internet" to "${o.wan ?: a.wan ?: "?"} · " + when (o.wanMode) { WanMode.DHCP -> "DHCP"; WanMode.STATIC -> "IP fixe ${o.staticAddress} via ${o.staticGateway}"; WanMode.PPPOE -> "PPPoE ${o.pppoeUser}" } + " · DNS ${o.dnsServers}",
                "Réseau local" to "${o.gateway} · DHCP ${o.poolStart.ifBlank { pool.first }} → ${o.poolEnd.ifBlank { pool.second }}",
                "Ports du pont" to (o.bridgePorts?.sorted()?.joinToString() ?: "automatique"),
                "Wi-Fi" to "${o.ssid} · " + when (o.wifiSecurity) { WifiSecurity.OPEN -> "ouvert (portail)"; WifiSecurity.WPA -> "WPA2/WPA3"; WifiSecurity.KEEP -> "inchangé" },
                "Portail" to (if (o.hotspot) "http://${o.dnsName.ifBlank { "?" }}" + (if (s.zone.value.portal != null) " · design installé" else "") else "non"),
                "Forfaits" to s.zone.value.plans.joinToString { it.name }.ifBlank { "aucun" } + " · ${s.zone.value.currency}",
                "Fuseau horaire" to o.timezone,
                "Mot de passe admin" to if (s.adminPassword.value.length >= 8) "changé" else "inchangé",
            ).forEach { (k, v) -> Row { Text(k, color = C.Text2, modifier = Modifier.width(180.dp)); Text(v) } }
            // The PC's side comes from the audit, its port and its address, with a blank address
            // passed as null.
            val (title, detail) = PcSideKit.explain(PcSideKit.side(a, s.pcPort.value, s.pcIp.value.ifBlank { null }), s.pcPort.value, o.gateway, o.ssid)
            Column { Text(title, fontWeight = FontWeight.SemiBold, color = C.Cyan); Text(detail, color = C.Text2) }
            // Enabled when no run exists yet or the last one has finished.
            Button(enabled = s.steps.value.isEmpty() || s.finished.value, onClick = { startRun(s) }) { Text("Lancer la configuration") }
            BatchBox(s)
        }
    }
}
