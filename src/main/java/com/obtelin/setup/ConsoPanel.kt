/*
 * Tab 17, consumption: pick who (the Internet line, a plan, an account), see the use of the current
 * cycle against the quota, the bytes per day and the top consumers; edit the quota and the reset
 * day; turn tracking on (the router's scheduler) while it is off. "Actualiser" reads the raw counter
 * of the choice and adds it to its history on this PC. For the Internet line, the days the router
 * recorded win over those of this PC, so days with the PC off are kept. Each action reports in the
 * status line.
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
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obtelin.ticket.data.conso.ConsoHistory
import com.obtelin.ticket.data.conso.ConsoService
import com.obtelin.ticket.data.conso.ConsoSettings
import com.obtelin.ticket.data.security.routerOps
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

/** Le suivi de consommation du routeur connecté. */
fun SetupEngine.consoPanelSvc(): ConsoService = ConsoService(routerOps(client)) { internetInterface() }

/** Vrai si l'utilisateur entre dans [who] (un forfait compte aussi son palier `-fup`). */
private fun ConsoService.Use.of(who: Who) = when (who) {
    WhoAll -> true
    is WhoPlan -> profile == who.profile || profile == "${who.profile}-fup"
    is WhoAccount -> user == who.name
}

/** Le compteur brut de [who] maintenant : le port Internet, ou la somme de ses utilisateurs. */
suspend fun ConsoService.counter(who: Who): Long =
    if (who == WhoAll) wanBytes() else users().filter { it.of(who) }.sumOf { it.bytes }

/** Les [n] plus gros consommateurs de [who]. */
suspend fun ConsoService.top(who: Who, n: Int): List<Consumer> =
    users().filter { it.of(who) }.map { Consumer(it.user, it.bytes) }.sortedWith(BytesDescending<Consumer>()).take(n)

/** L'historique [h] de [who] ; pour la ligne Internet, les jours relevés par le routeur priment. */
suspend fun ConsoService.history(who: Who, h: ConsoHistory = ConsoStore.load(who.key)): ConsoHistory =
    if (who == WhoAll) h.copy(days = h.days + days()) else h

/** « Actualiser » : le compteur de [who] s'ajoute à son historique, enregistré puis renvoyé. */
suspend fun ConsoService.record(who: Who, today: LocalDate = LocalDate.now()): ConsoHistory =
    history(who, ConsoStore.load(who.key).add(counter(who), today)).also { ConsoStore.save(who.key, it).getOrThrow() }

private fun size(b: Long) = if (b >= 1L shl 30) "%.2f Go".format(b / 1073741824.0) else "${b / 1048576} Mo"

private fun label(w: Who) = when (w) {
    WhoAll -> "Ligne Internet"
    is WhoPlan -> "Forfait ${w.profile}"
    is WhoAccount -> "Compte ${w.name}"
}

@Composable
internal fun ConsoPanel(engine: SetupEngine) {
    val scope = rememberCoroutineScope()
    val svc = remember { engine.consoPanelSvc() }
    val whos = remember { mutableStateOf<List<Who>>(listOf(WhoAll)) }
    val who = remember { mutableStateOf<Who>(WhoAll) }
    val tracking = remember { mutableStateOf<Boolean?>(null) }
    val history = remember { mutableStateOf(ConsoHistory()) }
    val top = remember { mutableStateOf<List<Consumer>>(emptyList()) }
    val settings = remember { mutableStateOf(ConsoStore.settings()) }
    val quota = remember { mutableStateOf(settings.value.quotaGb?.toString()?.removeSuffix(".0").orEmpty()) }
    val day = remember { mutableStateOf(settings.value.cycleDay.toString()) }
    val status = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }

    suspend fun reload() {
        whos.value = listOf(WhoAll) + engine.routerPlans().map { WhoPlan(it.profileName) } + engine.accounts().map { WhoAccount(it.name) }
        tracking.value = svc.tracking()
        history.value = svc.history(who.value)
        top.value = svc.top(who.value, 10)
    }
    fun act(block: suspend () -> String) = scope.launch {
        busy.value = true; status.value = "…"
        status.value = runCatching { block() }.getOrElse { "Échec : ${it.message}" }
        runCatching { reload() }
        busy.value = false
    }
    LaunchedEffect(Unit) { act { reload(); if (tracking.value == true) "suivi actif sur le routeur" else "suivi inactif sur le routeur" } }
    val date = DateTimeFormatter.ofPattern("dd/MM/yyyy")

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (status.value.isNotBlank()) Text(status.value, color = if (status.value.startsWith("Échec")) C.Error else C.Success)
        Section("Consommation") {
            when (tracking.value) {
                true -> Text("Le routeur relève la consommation Internet toutes les 5 minutes, même PC éteint.", color = C.Text2)
                false -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Suivi inactif : seuls les relevés faits depuis ce PC sont comptés.", color = C.Amber)
                    Button(enabled = !busy.value, onClick = { act { enableConsumption(engine) } }) { Text("Activer le suivi") }
                }
                null -> {}
            }
            ChipRow(whos.value, who.value, ::label) { w -> who.value = w; act { label(w) } }
            Button(enabled = !busy.value, onClick = { act { "relevé : ${size(svc.record(who.value).since(LocalDate.now()))} aujourd'hui" } }) { Text("Actualiser") }
        }
        Section("Cycle en cours") {
            val s = settings.value
            val start = s.cycleStart(LocalDate.now())
            val used = history.value.since(start)
            val max = s.quotaGb?.let { (it * 1073741824).toLong() }
            Text("Depuis le ${start.format(date)} : ${size(used)}" + (max?.let { " sur ${size(it)}" } ?: " (sans quota)"))
            max?.takeIf { it > 0 }?.let { m ->
                LinearProgressIndicator({ (used.toFloat() / m).coerceIn(0f, 1f) }, Modifier.width(400.dp), color = if (used > m) C.Error else C.Cyan)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(quota.value, { quota.value = it.replace(',', '.').filter { c -> c.isDigit() || c == '.' } },
                    label = { Text("Quota (Go, vide = aucun)") }, singleLine = true, modifier = Modifier.width(200.dp))
                OutlinedTextField(day.value, { day.value = it.filter(Char::isDigit).take(2) },
                    label = { Text("Jour de remise à zéro") }, singleLine = true, modifier = Modifier.width(200.dp))
                Button(enabled = !busy.value, onClick = {
                    val new = ConsoSettings(quota.value.toDoubleOrNull(), day.value.toIntOrNull()?.coerceIn(1, 31) ?: 1)
                    act { ConsoStore.saveSettings(new).getOrThrow(); settings.value = new; "réglages enregistrés" }
                }) { Text("Enregistrer") }
            }
        }
        Section("Par jour") {
            if (history.value.days.isEmpty()) Text("Aucun relevé : « Actualiser » enregistre la consommation du jour.", color = C.Muted)
            history.value.days.toSortedMap(reverseOrder()).entries.take(31).forEach { (d, b) ->
                Row { Text(d.format(date), color = C.Text2, modifier = Modifier.width(140.dp)); Text(size(b)) }
            }
        }
        Section("Plus gros consommateurs") {
            if (top.value.isEmpty()) Text("Aucun utilisateur.", color = C.Muted)
            top.value.forEach { c -> Row { Text(c.user, modifier = Modifier.width(240.dp)); Text(size(c.bytes), color = C.Text2) } }
        }
    }
}
