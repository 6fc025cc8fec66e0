/*
 * Tab 1's RUN page and the batch box of REVIEW. startRun applies the wizard's options through
 * SetupEngine.run into MainState.steps; RunPage shows each step live (title, detail, seconds from
 * StepClock), the overall percentage (LiveProgress) and, once finished, opens the report. BatchBox
 * provisions a list of routers one by one with the same options (Batch.provision), a row per router.
 */
package com.obtelin.setup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obtelin.ticket.data.setup.RouterAutoSetup.StepStatus
import java.awt.Desktop
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Lance la configuration avec les options de l'assistant et passe à la page RUN. */
internal fun startRun(s: MainState) {
    val a = s.audit.value ?: return
    val o = s.opts.value ?: return
    s.finished.value = false; s.steps.value = emptyList(); s.page.value = Page.RUN
    s.scope.launch {
        try {
            s.steps.value = s.engine.run(a, o, SetupEngine.Extras(s.zone.value, s.adminPassword.value)) { s.steps.value = it }
        } finally {
            s.finished.value = true
        }
    }
}

private fun openInBrowser(f: File) { runCatching { Desktop.getDesktop().browse(f.toURI()) } }

@Composable
internal fun RunPage(s: MainState) {
    val clock = remember { StepClock() }
    val error = remember { mutableStateOf<String?>(null) }
    val steps = s.steps.value
    LaunchedEffect(steps) { clock.observe(steps) }
    LaunchedEffect(s.finished.value) { while (!s.finished.value) { clock.now = System.currentTimeMillis(); delay(1_000) } }
    val pct = LiveProgress.percent(steps.map { LiveStep(it.id, it.title, it.status, it.detail, fraction = clock.fraction(it.id, null)) })
    Section("${Page.RUN.label} — ${Page.RUN.hint}") {
        if (steps.isEmpty()) return@Section Text("Aucune configuration lancée : vérifiez le récapitulatif puis « Lancer la configuration ».", color = C.Muted)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            LinearProgressIndicator({ pct / 100f }, Modifier.width(400.dp), color = C.Cyan)
            Text("$pct %" + if (s.finished.value) " · terminé" else "")
        }
        steps.forEach { st ->
            val (mark, color) = when (st.status) {
                StepStatus.DONE -> "OK" to C.Success
                StepStatus.FAILED -> "Échec" to C.Error
                StepStatus.SKIPPED -> "Ignoré" to C.Muted
                StepStatus.RUNNING -> "En cours" to C.Amber
                StepStatus.PENDING -> "En attente" to C.Muted
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(mark, color = color, modifier = Modifier.width(80.dp))
                Text(st.title, modifier = Modifier.width(220.dp))
                Text(clock.seconds(st.id)?.let { "$it s" }.orEmpty(), color = C.Muted, modifier = Modifier.width(50.dp))
                Text(st.detail, color = if (st.status == StepStatus.FAILED) C.Error else C.Text2, fontSize = 13.sp)
            }
        }
        if (s.finished.value) Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Button(onClick = {
                error.value = null
                runCatching { s.engine.writeReport(s.audit.value!!, s.opts.value!!, steps, s.engine.lastSpeed) }
                    .onSuccess(::openInBrowser).onFailure { error.value = "Rapport impossible : ${it.message}" }
            }) { Text("Ouvrir le rapport") }
            error.value?.let { Text(it, color = C.Error) }
        }
    }
}

/** Provisionnement d'un lot de routeurs avec les réglages de l'assistant, un routeur après l'autre. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun BatchBox(s: MainState) {
    val hosts = remember { mutableStateOf("") }
    val pattern = remember { mutableStateOf("Routeur-{n}") }
    val user = remember { mutableStateOf("admin") }
    val pass = remember { mutableStateOf("") }
    val outcomes = remember { mutableStateOf<List<Batch.Outcome>>(emptyList()) }
    val current = remember { mutableStateOf<String?>(null) }
    val job = remember { mutableStateOf<Job?>(null) }
    Section("Lot de routeurs — mêmes réglages sur plusieurs routeurs") {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(hosts.value, { hosts.value = it }, label = { Text("Adresses (séparées par des virgules)") }, modifier = Modifier.width(320.dp))
            OutlinedTextField(pattern.value, { pattern.value = it }, label = { Text("Nom ({n} numéro, {ip} fin d'adresse)") }, singleLine = true, modifier = Modifier.width(260.dp))
            OutlinedTextField(user.value, { user.value = it }, label = { Text("Utilisateur") }, singleLine = true, modifier = Modifier.width(140.dp))
            OutlinedTextField(pass.value, { pass.value = it }, label = { Text("Mot de passe") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(), modifier = Modifier.width(180.dp))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            val list = hosts.value.split(',', ';', ' ', '\n').map { it.trim() }.filter { it.isNotEmpty() }
            Button(enabled = job.value == null && list.isNotEmpty() && s.opts.value != null, onClick = {
                val template = s.opts.value!!
                val extras = SetupEngine.Extras(s.zone.value, s.adminPassword.value)
                val (key, label) = RouterScope.key to RouterScope.label
                outcomes.value = emptyList()
                job.value = s.scope.launch {
                    try {
                        list.forEachIndexed { i, h ->
                            val target = Batch.Target(h, Batch.identityFor(pattern.value, i, h))
                            current.value = "$h : connexion…"
                            outcomes.value += Batch.provision(target, user.value, pass.value, template, extras) { current.value = "$h : $it" }
                        }
                    } finally {
                        current.value = null; job.value = null
                        RouterScope.bind(key, label) // chaque cible a lié puis libéré sa propre portée
                    }
                }
            }) { Text("Provisionner le lot") }
            if (job.value != null) TextButton(onClick = { job.value?.cancel() }) { Text("Annuler") }
            current.value?.let { Text(it, color = C.Muted) }
        }
        outcomes.value.forEach { r ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(if (r.ok) "OK" else "KO", color = if (r.ok) C.Success else C.Error, modifier = Modifier.width(40.dp))
                Text("${r.target.host} · ${r.target.identity}", modifier = Modifier.width(260.dp))
                Text(r.summary, color = C.Text2, fontSize = 13.sp, modifier = Modifier.weight(1f))
                r.report?.let { p -> TextButton(onClick = { openInBrowser(File(p)) }) { Text("Rapport") } }
            }
        }
        if (outcomes.value.isNotEmpty() && job.value == null)
            Text("${outcomes.value.count { it.ok }} routeur(s) réussi(s) sur ${outcomes.value.size}", color = C.Cyan)
    }
}
