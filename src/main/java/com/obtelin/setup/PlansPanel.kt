/*
 * Tab 11, plans and accounts: the router's plans with their summary and sales figures, the
 * currency, a plan form (create, edit, rename, delete) and the named accounts with their time and
 * data bars, form, deletion, counter reset and speed change. Each action reports in the status
 * line.
 */
package com.obtelin.setup

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** Barre de progression simple (fraction 0..1). */
@Composable
internal fun FractionBar(fraction: Float, color: Color, width: Int = 120) {
    // The outer box is the grey track of the given width in dp; the inner box fills part of it.
    Box(Modifier.width(width.dp).height(8.dp).background(C.Outline, RoundedCornerShape(4.dp))) {
        // The fraction is clamped, so 1.4 fills the whole track and -0.2 draws nothing.
        Box(Modifier.fillMaxHeight().fillMaxWidth(fraction.coerceIn(0f, 1f)).background(color, RoundedCornerShape(4.dp)))
    }
}

/**
 * Loads plans, their figures and the accounts, then keeps them current by reloading after every
 * action through act. Two forms share the tab: draft with editing for plans, and acc with
 * accEditing for accounts. Null means creating, and a value names the item being changed.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun PlansPanel(engine: SetupEngine) {
    val scope = rememberCoroutineScope()
    val plans = remember { mutableStateOf<List<PlanDraft>>(emptyList()) }
    val stats = remember { mutableStateOf<Map<String, PlanStats>>(emptyMap()) }
    val accounts = remember { mutableStateOf<List<HsAccount>>(emptyList()) }
    val currency = remember { mutableStateOf(Currency.load()) }
    // A fresh form is the first default plan with its name blanked; the save and cancel actions
    // reset to this same value.
    val draft = remember { mutableStateOf(PlanDraft.defaults[0].copy(name = "")) }
    val editing = remember { mutableStateOf<String?>(null) }
    // The profile whose delete was refused; it alone gets the forced-delete button.
    val refused = remember { mutableStateOf<String?>(null) }
    val acc = remember { mutableStateOf(AccountDraft("", "", "")) }
    val accEditing = remember { mutableStateOf<HsAccount?>(null) }
    // Speed text typed per account id; an id with no entry falls back to the account's current
    // rate.
    val speed = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val status = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }

    // Plans are read first because planStats needs them together with the hotspot users and active
    // sessions.
    suspend fun reload() {
        plans.value = engine.routerPlans()
        stats.value = planStats(plans.value, engine.hotspotUsers(), engine.hotspotActive())
        accounts.value = engine.accounts()
    }
    // Sets busy and a placeholder status, and shows the block's message or "Échec : …". It then
    // reloads whatever the outcome, ignoring reload errors, and clears busy.
    fun act(block: suspend () -> String) = scope.launch {
        busy.value = true; status.value = "…"
        status.value = runCatching { block() }.getOrElse { "Échec : ${it.message}" }
        runCatching { reload() }
        busy.value = false
    }
    // The first load goes through act, so a failed read shows as Échec and is tried once more
    // silently by act's own reload.
    LaunchedEffect(Unit) { act { reload(); "${plans.value.size} forfait(s), ${accounts.value.size} compte(s)" } }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Only messages starting with "Échec" use the error colour; every other message, "Refusé"
        // included, uses the success colour.
        if (status.value.isNotBlank()) Text(status.value, color = if (status.value.startsWith("Échec")) C.Error else C.Success)
        Section("Forfaits du routeur") {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Input is trimmed, uppercased and cut to five characters, so " xof " becomes
                // "XOF".
                OutlinedTextField(currency.value, { currency.value = it.trim().uppercase().take(5) }, label = { Text("Devise") }, singleLine = true, modifier = Modifier.width(110.dp))
                // Saving writes only the field's current value; Currency.save's result picks the
                // message.
                TextButton(onClick = { status.value = if (Currency.save(currency.value).isSuccess) "devise ${currency.value} enregistrée" else "Échec : devise non enregistrée" }) { Text("Enregistrer la devise") }
            }
            if (plans.value.isEmpty()) Text("Aucun forfait sur ce routeur.", color = C.Muted)
            plans.value.forEach { p ->
                val st = stats.value[p.profileName]
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(p.name, fontWeight = FontWeight.SemiBold, modifier = Modifier.width(140.dp))
                    Column(Modifier.weight(1f)) {
                        Text(p.summary(currency.value), color = C.Text2)
                        // Revenue is truncated to a whole number before display.
                        st?.let { Text("${it.new} neuf(s) · ${it.running} en cours · ${it.online} connecté(s) · ${it.used} vendu(s) · ${it.revenue.toLong()} ${currency.value}", color = C.Cyan) }
                    }
                    // Loads the plan into the form and keeps its profile name in editing, which
                    // savePlan receives as the plan being changed.
                    TextButton(onClick = { draft.value = p; editing.value = p.profileName; refused.value = null }) { Text("Modifier") }
                    // Done without act because a refusal must also record the profile in refused,
                    // which brings up the forced-delete button on this row.
                    TextButton(enabled = !busy.value, onClick = {
                        scope.launch {
                            busy.value = true
                            status.value = runCatching { engine.deletePlan(p.profileName, false) }
                                .getOrElse { refused.value = p.profileName; "Refusé : ${it.message}" }
                            runCatching { reload() }; busy.value = false
                        }
                    }) { Text("Supprimer", color = C.Error) }
                    // Clears the refusal first, then deletes again with the flag set to true.
                    if (refused.value == p.profileName) TextButton(enabled = !busy.value, onClick = {
                        refused.value = null; act { engine.deletePlan(p.profileName, true) }
                    }) { Text("Supprimer aussi ses tickets", color = C.Error) }
                }
            }
        }
        Section(if (editing.value == null) "Nouveau forfait" else "Modifier « ${editing.value} »") {
            val d = draft.value
            // Only defaults whose profile name is not already on the router are offered as models.
            val models = PlanDraft.defaults.filter { m -> plans.value.none { it.profileName == m.profileName } }
            // Model chips appear only when creating a plan.
            if (editing.value == null && models.isNotEmpty()) FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.Center) {
                Text("Modèles :", color = C.Text2)
                // A chip is lit only while the draft equals the model exactly; changing any field
                // unlights it.
                models.forEach { m -> FilterChip(d == m, { draft.value = m }, { Text(m.name) }) }
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(d.name, { draft.value = d.copy(name = it) }, label = { Text("Nom") }, singleLine = true, modifier = Modifier.width(160.dp))
                // Non-digits are stripped, so "1.500" becomes 1500.0 and an empty field becomes
                // 0.0; the field shows the price without decimals.
                OutlinedTextField(d.price.toLong().toString(), { draft.value = d.copy(price = it.filter(Char::isDigit).toDoubleOrNull() ?: 0.0) },
                    label = { Text("Prix (${currency.value})") }, singleLine = true, modifier = Modifier.width(130.dp))
                // Keeps at most two digits, so "123" becomes 12, and an empty field becomes 1.
                OutlinedTextField(d.shared.toString(), { draft.value = d.copy(shared = it.filter(Char::isDigit).take(2).toIntOrNull() ?: 1) },
                    label = { Text("Appareils") }, singleLine = true, modifier = Modifier.width(110.dp))
                // An invalid rate only marks the field; it is still stored in the draft.
                OutlinedTextField(d.rate, { draft.value = d.copy(rate = it.trim()) }, label = { Text("Vitesse") }, isError = !PlanDraft.validRate(d.rate), singleLine = true, modifier = Modifier.width(130.dp))
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { PlanKit.DURATIONS.forEach { (m, l) -> FilterChip(d.minutes == m, { draft.value = d.copy(minutes = m) }, { Text(l) }) } }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { PlanKit.SPEEDS.forEach { v -> FilterChip(d.rate == v, { draft.value = d.copy(rate = v) }, { Text(PlanKit.speedLabel(v)) }) } }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { PlanKit.DATA.forEach { v -> FilterChip(d.dataMb == v, { draft.value = d.copy(dataMb = v) }, { Text(v?.let { PlanDraft.mb(it) } ?: "volume illimité") }) } }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                PlanKind.entries.forEach { k -> FilterChip(d.kind == k, { draft.value = d.copy(kind = k) }, { Text(k.label) }) }
                PlanEnd.entries.forEach { e -> FilterChip(d.end == e, { draft.value = d.copy(end = e) }, { Text(e.label) }) }
                // Sits in the same flowing row as the kind and end chips.
                Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(d.lock, { draft.value = d.copy(lock = it) }); Text("Verrouiller sur le 1er appareil") }
            }
            Text(d.kind.hint, color = C.Text2)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Digits only; an empty field stores null, meaning no FUP threshold.
                OutlinedTextField(d.fupMb?.toString().orEmpty(), { draft.value = d.copy(fupMb = it.filter(Char::isDigit).toLongOrNull()) }, label = { Text("FUP au-delà de (Mo)") }, singleLine = true, modifier = Modifier.width(170.dp))
                OutlinedTextField(d.fupRate, { draft.value = d.copy(fupRate = it.trim()) }, label = { Text("Vitesse réduite") }, singleLine = true, modifier = Modifier.width(150.dp))
                // Saves with the stored currency, not the unsaved field. The form is reset only
                // after savePlan returns, so a failure keeps the draft for another try.
                Button(enabled = !busy.value, onClick = {
                    act { engine.savePlan(d, editing.value, Currency.load()).also { editing.value = null; draft.value = PlanDraft.defaults[0].copy(name = "") } }
                }) { Text("Enregistrer le forfait") }
                // Shown only while editing; it drops the edit and restores the blank form.
                if (editing.value != null) TextButton(onClick = { editing.value = null; draft.value = PlanDraft.defaults[0].copy(name = "") }) { Text("Annuler") }
            }
        }
        Section("Comptes nominatifs") {
            if (accounts.value.isEmpty()) Text("Aucun compte.", color = C.Muted)
            accounts.value.forEach { a ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Exhausted accounts have their name in the error colour.
                    Text(a.name, fontWeight = FontWeight.SemiBold, color = if (a.exhausted) C.Error else C.Text, modifier = Modifier.width(130.dp))
                    Text("${a.state.label} · ${a.plan} · ${a.rate.ifBlank { "—" }}" + (if (a.mac.isNotBlank()) " · ${a.mac}" else "") + (if (a.exhausted) " · épuisé" else ""),
                        color = C.Text2, modifier = Modifier.width(330.dp))
                    Column(Modifier.width(130.dp)) {
                        a.timeFraction?.let { FractionBar(it, C.Cyan) }
                        a.dataFraction?.let { FractionBar(it, C.Amber) }
                    }
                    // Typing stores the trimmed text for this account only, without touching the
                    // router until Appliquer is pressed.
                    OutlinedTextField(speed.value[a.id] ?: a.rate, { speed.value = speed.value + (a.id to it.trim()) }, label = { Text("Vitesse") }, singleLine = true, modifier = Modifier.width(120.dp))
                    // Sends the typed speed, or the current rate when nothing was typed.
                    TextButton(enabled = !busy.value, onClick = { act { engine.setAccountSpeed(a, speed.value[a.id] ?: a.rate) } }) { Text("Appliquer") }
                    // Prefills the account form, carrying the rate only for a custom rate and the
                    // byte limit in MB: 524288000 bytes becomes 500.
                    TextButton(onClick = { accEditing.value = a; acc.value = AccountDraft(a.name, a.password, a.plan, if (a.custom) a.rate else "", a.limitUptime, a.limitBytes?.let { it / 1048576 }, null, a.mac) }) { Text("Modifier") }
                    // Resets through act, so the list is reloaded afterwards.
                    TextButton(enabled = !busy.value, onClick = { act { engine.resetAccount(a); "compteurs de ${a.name} remis à zéro" } }) { Text("Remettre à zéro") }
                    TextButton(enabled = !busy.value, onClick = { act { engine.deleteAccount(a); "compte ${a.name} supprimé" } }) { Text("Supprimer", color = C.Error) }
                }
            }
        }
        // The !! is reached only after the null test on the same value picks this branch.
        Section(if (accEditing.value == null) "Nouveau compte" else "Modifier le compte « ${accEditing.value!!.name} »") {
            val a = acc.value
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(a.name, { acc.value = a.copy(name = it) }, label = { Text("Identifiant") }, singleLine = true, modifier = Modifier.width(160.dp))
                OutlinedTextField(a.password, { acc.value = a.copy(password = it) }, label = { Text("Mot de passe") }, singleLine = true, modifier = Modifier.width(160.dp))
                OutlinedTextField(a.rate, { acc.value = a.copy(rate = it.trim()) }, label = { Text("Vitesse propre") }, singleLine = true, modifier = Modifier.width(140.dp))
                OutlinedTextField(a.mac, { acc.value = a.copy(mac = it.trim()) }, label = { Text("MAC (facultatif)") }, singleLine = true, modifier = Modifier.width(190.dp))
                OutlinedTextField(a.note, { acc.value = a.copy(note = it) }, label = { Text("Note") }, singleLine = true, modifier = Modifier.width(160.dp))
            }
            // The plan chips come from the router's plans, so the list is empty until the first
            // load.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { plans.value.forEach { p -> FilterChip(a.plan == p.profileName, { acc.value = a.copy(plan = p.profileName) }, { Text(p.name) }) } }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { PlanKit.UPTIMES.forEach { v -> FilterChip(a.uptimeMinutes == v, { acc.value = a.copy(uptimeMinutes = v) }, { Text(v?.let { PlanDraft.duration(it) } ?: "temps illimité") }) } }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { PlanKit.DATA.forEach { v -> FilterChip(a.dataMb == v, { acc.value = a.copy(dataMb = v) }, { Text(v?.let { PlanDraft.mb(it) } ?: "volume illimité") }) } }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The form is cleared only after saveAccount returns; on failure it keeps what was
                // typed.
                Button(enabled = !busy.value, onClick = { act { engine.saveAccount(a, accEditing.value).also { acc.value = AccountDraft("", "", ""); accEditing.value = null } } }) { Text("Enregistrer le compte") }
                // Shown only while editing an account; it returns to a blank new-account form.
                if (accEditing.value != null) TextButton(onClick = { accEditing.value = null; acc.value = AccountDraft("", "", "") }) { Text("Annuler") }
            }
        }
    }
}
