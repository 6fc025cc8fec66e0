/*
 * Tab 3, tickets and vouchers: generate a batch, print it (HTML with QR codes, PDF, CSV) with the
 * saved print settings, list the hotspot users by state and act on a selection (disable, enable,
 * remove, mark sold), the active sessions with kick, the voucher harmonisation, a named account,
 * the router clock and its repair, and the daily sales. Each action reports in the status line.
 */
package com.obtelin.setup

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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Domaine du portail pour les tickets : dns-name du profil hotspot, sinon l'adresse du routeur. */
internal suspend fun SetupEngine.ticketDomain(): String =
    client.listTable("/ip/hotspot/profile").getOrDefault(emptyList()).firstNotNullOfOrNull { it["dns-name"]?.ifBlank { null } }
        ?: config?.host.orEmpty()

/**
 * The opt-in is needed for FlowRow, which lays out the chips and fields in the panel.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun TicketsPanel(engine: SetupEngine, @Suppress("UNUSED_PARAMETER") account: CloudAccount) {
    val scope = rememberCoroutineScope()
    val profiles = remember { mutableStateOf<List<HsProfile>>(emptyList()) }
    val users = remember { mutableStateOf<List<HsUser>>(emptyList()) }
    val active = remember { mutableStateOf<List<HsActive>>(emptyList()) }
    val clock = remember { mutableStateOf<RouterClock?>(null) }
    // This holds the ids of the hotspot users ticked in the list below.
    val selected = remember { mutableStateOf<Set<String>>(emptySet()) }
    // The batch starts with no profile and 10 tickets. The profile is filled by reload, and the
    // Générer button stays disabled until it is set.
    val batch = remember { mutableStateOf(TicketBatch(profile = "", count = 10)) }
    val made = remember { mutableStateOf<List<MadeTicket>>(emptyList()) }
    // Loaded once. Edits change only this state until Enregistrer saves them.
    val print = remember { mutableStateOf(PrintSettings.load()) }
    // The four fields are, by index: name, password, plan, note.
    val accountFields = remember { mutableStateOf(listOf("", "", "", "")) } // nom, mot de passe, forfait, note
    val sales = remember { mutableStateOf(SalesLedger.daily()) }
    val status = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }

    // Reload reads profiles, users, sessions and the clock from the router, then the local sales
    // ledger.
    suspend fun reload() {
        profiles.value = engine.hotspotProfiles()
        users.value = engine.hotspotUsers()
        active.value = engine.hotspotActive()
        clock.value = engine.routerClock()
        // Ids no longer present are dropped from the selection; for example, after removing users
        // their ids disappear.
        selected.value = selected.value.intersect(users.value.map { it.id }.toSet())
        sales.value = SalesLedger.daily()
        // The first profile without fup is picked, and only while the batch has no profile. If
        // every profile is fup, the profile stays blank.
        if (batch.value.profile.isBlank()) profiles.value.firstOrNull { !it.fup }?.let { batch.value = batch.value.copy(profile = it.name) }
    }
    // Every action follows the same path: mark busy, run the block, and show its text or the
    // failure as status. It then reloads whatever the outcome, ignoring reload errors, and clears
    // busy.
    fun act(block: suspend () -> String) = scope.launch {
        busy.value = true; status.value = "…"
        status.value = runCatching { block() }.getOrElse { "Échec : ${it.message}" }
        runCatching { reload() }
        busy.value = false
    }
    // The sheet reads the saved print settings, not print.value, so edits not yet saved are not
    // applied.
    suspend fun sheet() = PrintKit.html(made.value, PrintSettings.load(), PortalDesign.load().business, Currency.load(),
        engine.ticketDomain(), profiles.value.associateBy { it.name })
    // The first load goes through act, so the status shows the count and the lists are filled by
    // its reload.
    LaunchedEffect(Unit) { act { "${engine.hotspotUsers().size} ticket(s) et compte(s)" } }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (status.value.isNotBlank()) Text(status.value, color = if (status.value.startsWith("Échec")) C.Error else C.Success)
        Section("Générer des tickets") {
            val b = batch.value
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                profiles.value.forEach { p -> FilterChip(b.profile == p.name, { batch.value = b.copy(profile = p.name) }, { Text(p.name) }) }
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalArrangement = Arrangement.Center) {
                TicketMode.entries.forEach { m -> FilterChip(b.mode == m, { batch.value = b.copy(mode = m) }, { Text(m.label) }) }
                // Only digits are kept, at most three, so the count is 0 to 999. "12a5" becomes
                // 125, and an empty field becomes 0, which disables Générer.
                OutlinedTextField(b.count.toString(), { v -> batch.value = b.copy(count = v.filter(Char::isDigit).take(3).toIntOrNull() ?: 0) },
                    label = { Text("Nombre") }, singleLine = true, modifier = Modifier.width(100.dp))
                // The length keeps at most two digits, so it is 0 to 99; an empty field gives 0.
                OutlinedTextField(b.length.toString(), { v -> batch.value = b.copy(length = v.filter(Char::isDigit).take(2).toIntOrNull() ?: 0) },
                    label = { Text("Longueur") }, singleLine = true, modifier = Modifier.width(100.dp))
                OutlinedTextField(b.prefix, { batch.value = b.copy(prefix = it) }, label = { Text("Préfixe") }, singleLine = true, modifier = Modifier.width(110.dp))
                // The quota is not capped in length; an empty field gives null.
                OutlinedTextField(b.dataMb?.toString().orEmpty(), { v -> batch.value = b.copy(dataMb = v.filter(Char::isDigit).toLongOrNull()) },
                    label = { Text("Quota (Mo)") }, singleLine = true, modifier = Modifier.width(120.dp))
                OutlinedTextField(b.note, { batch.value = b.copy(note = it) }, label = { Text("Note") }, singleLine = true, modifier = Modifier.width(160.dp))
            }
            Button(enabled = !busy.value && b.profile.isNotBlank() && b.count > 0, onClick = {
                act { made.value = engine.generateTickets(b); "${made.value.size} ticket(s) créé(s) (${b.profile})" }
            }) { Text("Générer") }
            if (made.value.isNotEmpty()) {
                // Single-code tickets show the user only; the others show the user and password.
                Text(made.value.joinToString("   ") { if (it.single) it.user else "${it.user} / ${it.password}" }, color = C.Cyan)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = { act { "tickets ouverts : ${PrintKit.openHtml(sheet()).absolutePath}" } }) { Text("Imprimer (HTML)") }
                    Button(enabled = !busy.value, onClick = {
                        act { val html = sheet(); withContext(Dispatchers.IO) { with(PdfPrintTask(html)) { run() } }?.let { "PDF : ${it.absolutePath}" } ?: "Échec : PDF impossible (navigateur introuvable)" }
                    }) { Text("PDF") }
                    // The CSV covers only the tickets from the last generation, not every user on
                    // the router.
                    Button(onClick = { act { "CSV : ${TicketKit.csv(made.value).absolutePath}" } }) { Text("CSV") }
                }
            }
        }
        Section("Réglages d'impression") {
            val p = print.value
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                VOUCHER_DESIGNS.forEach { (d, label) -> FilterChip(p.design == d, { print.value = p.copy(design = d) }, { Text(label) }) }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(p.options.showPrice, { print.value = p.copy(options = p.options.copy(showPrice = it)) }); Text("Prix")
                Checkbox(p.options.cutGuides, { print.value = p.copy(options = p.options.copy(cutGuides = it)) }); Text("Traits de coupe")
                Checkbox(p.options.monochrome, { print.value = p.copy(options = p.options.copy(monochrome = it)) }); Text("Noir et blanc")
                OutlinedTextField(p.options.footer, { print.value = p.copy(options = p.options.copy(footer = it)) },
                    label = { Text("Pied de ticket") }, singleLine = true, modifier = Modifier.padding(start = 12.dp).width(260.dp))
                // Saving changes only the status line; the panel's settings are not read again.
                TextButton(onClick = { status.value = if (PrintSettings.save(print.value).isSuccess) "réglages d'impression enregistrés" else "Échec : réglages non enregistrés" }) { Text("Enregistrer") }
            }
        }
        Section("Tickets et comptes") {
            val counts = UserStateGrouping(users.value).eachCount()
            // Every state is listed, with 0 for states that have no user.
            Text(UserState.entries.joinToString(" · ") { "${it.label} ${counts[it] ?: 0}" }, color = C.Text2)
            // The actions below use this snapshot of the selection, taken at composition.
            val sel = selected.value.toList()
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(enabled = sel.isNotEmpty() && !busy.value, onClick = { act { engine.setUsersDisabled(sel, true); "${sel.size} désactivé(s)" } }) { Text("Désactiver") }
                Button(enabled = sel.isNotEmpty() && !busy.value, onClick = { act { engine.setUsersDisabled(sel, false); "${sel.size} réactivé(s)" } }) { Text("Réactiver") }
                Button(enabled = sel.isNotEmpty() && !busy.value, onClick = { act { "${engine.removeUsers(sel)} supprimé(s)" } }) { Text("Supprimer") }
                Button(enabled = sel.isNotEmpty(), onClick = {
                    act {
                        // A price is parsed from the profile's text and falls back to 0.0: "500"
                        // gives 500.0, and a missing or unparsable price gives 0.0.
                        val prices = profiles.value.associate { it.name to (it.price?.toDoubleOrNull() ?: 0.0) }
                        // One sale is recorded per selected user, stamped with the current time.
                        // getOrThrow stops at the first failed write, and act reports it.
                        users.value.filter { it.id in sel }.forEach { u ->
                            SalesLedger.add(SalesLedger.Sale(System.currentTimeMillis(), RouterScope.label, u.profile, prices[u.profile] ?: 0.0, u.name)).getOrThrow()
                        }
                        "${sel.size} vente(s) enregistrée(s)"
                    }
                }) { Text("Marquer vendu") }
                TextButton(enabled = !busy.value, onClick = { act { "${engine.harmonizeVouchers()} ticket(s) harmonisé(s)" } }) { Text("Harmoniser les vouchers") }
                // The block only returns text; the reading of the list comes from act's reload.
                TextButton(enabled = !busy.value, onClick = { act { "liste relue" } }) { Text("Actualiser") }
            }
            users.value.forEach { u ->
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.clickable {
                    // Clicking anywhere on the row toggles the user in or out of the selection.
                    selected.value = if (u.id in selected.value) selected.value - u.id else selected.value + u.id
                }) {
                    Checkbox(u.id in selected.value, { selected.value = if (it) selected.value + u.id else selected.value - u.id })
                    Text(u.name, fontWeight = FontWeight.SemiBold, modifier = Modifier.width(150.dp))
                    Text(u.profile, color = C.Text2, modifier = Modifier.width(120.dp))
                    // New users are green, expired and disabled users red, and every other state
                    // cyan.
                    Text(u.state.label, color = when (u.state) { UserState.NEW -> C.Success; UserState.EXPIRED, UserState.DISABLED -> C.Error; else -> C.Cyan },
                        modifier = Modifier.width(100.dp))
                    Text(u.expires?.let { "expire $it" }.orEmpty(), color = C.Text2, modifier = Modifier.width(200.dp))
                    // Integer division truncates the size: 1500 bytes shows as 1 Ko. A blank
                    // uptime shows as 0s.
                    Text("${u.uptime.ifBlank { "0s" }} · ${u.bytes / 1024} Ko", color = C.Text2)
                }
            }
        }
        Section("Connectés") {
            if (active.value.isEmpty()) Text("Aucune session active.", color = C.Muted)
            active.value.forEach { a ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("${a.user} · ${a.address} · ${a.mac} · ${a.uptime}", modifier = Modifier.width(520.dp))
                    // getOrThrow turns a failed kick into an exception, so the status shows
                    // "Échec" instead of the success text.
                    TextButton(enabled = !busy.value, onClick = { act { engine.kick(a.id).getOrThrow(); "${a.user} déconnecté" } }) { Text("Déconnecter", color = C.Error) }
                }
            }
        }
        Section("Compte client nominatif") {
            val f = accountFields.value
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                listOf("Identifiant", "Mot de passe", "Forfait", "Note").forEachIndexed { i, label ->
                    OutlinedTextField(f[i], { v -> accountFields.value = f.toMutableList().also { it[i] = v } }, label = { Text(label) }, singleLine = true, modifier = Modifier.width(170.dp))
                }
                Button(enabled = !busy.value, onClick = {
                    act { engine.createAccount(f[0], f[1], f[2].ifBlank { batch.value.profile }, f[3]); accountFields.value = listOf("", "", "", ""); "compte « ${f[0].trim()} » créé" }
                }) { Text("Créer") }
            }
        }
        Section("Horloge du routeur") {
            // The line stays neutral only when the drift is known and within 120 s and the year is
            // 2025 or later; otherwise it is amber. These are the same limits the doctor uses.
            clock.value?.let { c ->
                Text("${c.raw} · ${c.timezone.ifBlank { "fuseau inconnu" }} · ${c.ntp}" +
                    (c.driftSeconds?.let { " · écart ${it} s avec ce PC" } ?: " · écart inconnu"),
                    color = if (c.driftSeconds?.let { kotlin.math.abs(it) <= 120 } == true && (c.local?.year ?: 0) >= 2025) C.Text2 else C.Amber)
                // The current timezone is passed on, and the text fixClock returns becomes the
                // status.
                Button(enabled = !busy.value, onClick = { act { engine.fixClock(c.timezone) } }) { Text("Corriger l'horloge") }
            }
        }
        Section("Ventes (7 jours)") {
            // Each entry gives a day, a count and a total. The total is truncated to a whole
            // number, so 1250.75 shows as 1250, and the currency is loaded once per entry.
            Row { sales.value.forEach { (day, n, total) -> Text("$day : $n · ${total.toLong()} ${Currency.load()}", color = C.Text2, modifier = Modifier.width(170.dp)) } }
        }
    }
}
