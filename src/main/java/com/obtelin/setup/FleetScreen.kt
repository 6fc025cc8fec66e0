/*
 * The launcher's fleet block (the account's routers with their reach, live reading and identity
 * check, opened locally or through the cloud), the link dialog shown after a connection, and the
 * search for what blocks the cloud server on the connected router.
 */
package com.obtelin.setup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** État affiché d'un routeur de la flotte. */
private fun MainState.state(r: FleetRouter): ProbeState {
    // The checks run in order. A router not yet probed stays WAITING even if an older reach is
    // stored, local beats remote, and a cloud server that is online is shown only when neither
    // path answered. For example, local=false and remote=true gives REMOTE.
    val x = reach.value[r.id]
    return when {
        r.id !in probeDone.value -> ProbeState.WAITING
        x?.local == true -> ProbeState.LOCAL
        x?.remote == true -> ProbeState.REMOTE
        r.serverOnline -> ProbeState.SERVER
        else -> ProbeState.OFFLINE
    }
}

@Composable
internal fun FleetSection(s: MainState) {
    // `opening` holds the router whose credential dialog is shown. `shown` holds the id of the
    // single row whose remote endpoints are expanded.
    val opening = remember { mutableStateOf<FleetRouter?>(null) }
    val shown = remember { mutableStateOf<String?>(null) }
    Section("Ma flotte de routeurs") {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // The button is disabled on the same conditions that make `probeAll` return early,
            // plus while the fleet is loading.
            Button(enabled = !s.loadingFleet.value && !s.probing.value && !s.checkingPath.value, onClick = { s.refreshFleet() }) {
                // When several jobs run at once, loading is shown before the path check, and the
                // path check before probing.
                Text(when { s.loadingFleet.value -> "Chargement…"; s.checkingPath.value -> "Vérification du chemin…"; s.probing.value -> "Sondage…"; else -> "Actualiser" })
            }
            // Only routers that are not shared count towards the quota. The line is hidden when
            // there is no lease.
            Entitlement.lease()?.let { Text("Routeurs : ${Quota(s.routers.value.count { !it.shared }, it.maxRouters).label}", color = C.Text2) }
            if (s.transfersIn.value > 0) Text("${s.transfersIn.value} transfert(s) de routeur en attente", color = C.Amber)
        }
        s.fleetError.value?.let { Text(it, color = C.Amber) }
        // `NetPath.advice` text is shown only when it is not blank.
        s.path.value?.let { p -> NetPath.advice(p, false).ifBlank { null }?.let { Text(it, color = C.Amber) } }
        s.path.value?.takeIf { it.gateway.isNotBlank() }?.let { p ->
            Text("Passerelle de ce PC : ${p.gateway}" + (p.rejectedBy?.let { " · refus par $it" } ?: ""), color = C.Text2)
        }
        if (s.routers.value.isEmpty()) Text("Aucun routeur dans la flotte de ce compte.", color = C.Muted)
        s.routers.value.forEach { r ->
            val st = s.state(r)
            val x = s.reach.value[r.id]
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(r.label, fontWeight = FontWeight.SemiBold, modifier = Modifier.width(200.dp))
                // The path and latency are added only when the reach says the router is online.
                Text(st.label + (x?.takeIf { it.online }?.let { " · ${it.path} · ${it.latencyMs} ms" } ?: ""),
                    color = when (st) { ProbeState.LOCAL, ProbeState.REMOTE -> C.Success; ProbeState.OFFLINE -> C.Error; else -> C.Text2 },
                    modifier = Modifier.width(300.dp))
                Text(s.live.value[r.id]?.let { "${it.identity} · ${it.board} · CPU ${it.cpu} % · mém. ${it.memPct} % · ${it.sessions} session(s)" }.orEmpty(),
                    color = C.Text2, modifier = Modifier.weight(1f))
                // Every Open button is disabled while any router is connecting. Only the one being
                // opened shows the busy label.
                TextButton(enabled = s.connectingId.value == null, onClick = { opening.value = r }) {
                    Text(if (s.connectingId.value == r.id) "Ouverture…" else "Ouvrir")
                }
                // Clicking the same row again collapses it, and clicking another row moves the
                // expansion there.
                TextButton(onClick = { shown.value = if (shown.value == r.id) null else r.id }) { Text("Accès distant") }
                // Remembering is offered when the probe found a local address that differs from
                // the stored one. Otherwise, forgetting is offered if an address is stored.
                if (x?.local == true && FleetStore.lanHost(r.id) != x.lanHost)
                    TextButton(onClick = { s.scope.launch { RememberLanAction(r.id, x.lanHost).invoke() } }) { Text("Mémoriser l'adresse LAN") }
                else if (FleetStore.lanHost(r.id).isNotBlank())
                    // Removing the id from `probeDone` puts the row back to WAITING until the next
                    // probe, so it stops showing a reach based on the forgotten address.
                    TextButton(onClick = { forgetRouterLan(r); s.probeDone.value = s.probeDone.value - r.id }) { Text("Oublier l'adresse LAN") }
            }
            s.conflict.value[r.id]?.let { Text("⚠ $it", color = C.Amber) }
            s.launcherError.value?.takeIf { it.first == r.id }?.let { Text(it.second, color = C.Error) }
            // The text is shown only if at least one endpoint is installed.
            if (shown.value == r.id) r.endpoints().let { e -> if (e.any) Code(e.text()) else Text("Accès distant non installé.", color = C.Muted) }
        }
    }
    // The dialog is composed outside the section. Its close callback clears `opening`, which
    // removes it.
    opening.value?.let { r -> OpenDialog(s, r) { opening.value = null } }
}

/** Identifiants pour ouvrir un routeur de la flotte (préremplis avec ceux gardés). */
@Composable
private fun OpenDialog(s: MainState, r: FleetRouter, close: () -> Unit) {
    // Keying on `r.id` reloads the stored credentials when another router is chosen. The user name
    // is `first` and the password is `second`.
    val saved = remember(r.id) { s.fleet.loadCredentials(r) }
    val user = remember(r.id) { mutableStateOf(saved.first) }
    val pass = remember(r.id) { mutableStateOf(saved.second) }
    // "Remember" starts ticked, so `openFleet` saves the credentials unless the user unticks it.
    val keep = remember(r.id) { mutableStateOf(true) }
    // Confirming closes the dialog first. It then opens with the router's current reach and asks
    // for tab 1 after the analysis.
    AlertDialog(
        onDismissRequest = close,
        title = { Text("Ouvrir « ${r.label} »") },
        text = {
            androidx.compose.foundation.layout.Column {
                OutlinedTextField(user.value, { user.value = it }, label = { Text("Utilisateur") }, singleLine = true)
                OutlinedTextField(pass.value, { pass.value = it }, label = { Text("Mot de passe") }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation())
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(keep.value, { keep.value = it }); Text("Mémoriser ces identifiants")
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { close(); s.open(OpenRequest(r, s.reach.value[r.id], user.value, pass.value, keep.value, thenTab = 1)) }) { Text("Ouvrir") }
        },
        dismissButton = { TextButton(onClick = close) { Text("Annuler") } },
    )
}

/** Après une connexion locale demandée « à lier » : rattacher ce routeur à une entrée de la flotte. */
@Composable
internal fun LinkDialog(s: MainState) {
    // Nothing is composed while the flag is false.
    if (!s.linkDialog.value) return
    AlertDialog(
        onDismissRequest = { s.linkDialog.value = false },
        title = { Text("Lier ce routeur à votre flotte") },
        text = {
            androidx.compose.foundation.layout.Column {
                Text("Aucune entrée de votre flotte ne correspond à ce routeur. Choisissez celle qui le représente :")
                // Every fleet entry is offered. A choice closes the dialog and runs the link
                // action in the screen's scope, with the engine and the audit, active-fleet and
                // match states.
                s.routers.value.forEach { r ->
                    TextButton(onClick = {
                        s.linkDialog.value = false
                        s.scope.launch { LinkRouterAction(s.fleet, s.account, r.id, s.engine, s.audit, s.activeFleet, s.linkMatch).invoke() }
                    }) { Text(r.label) }
                }
            }
        },
        confirmButton = { TextButton(onClick = { s.linkDialog.value = false }) { Text("Plus tard") } },
    )
}

/** Routes et règles du routeur connecté qui bloquent le serveur cloud. */
@Composable
internal fun ServerPath(s: MainState) {
    // The pair holds the resolved server address and its blockers. A blank address means name
    // resolution failed.
    val result = remember { mutableStateOf<Pair<String, List<PathBlocker>>?>(null) }
    val busy = remember { mutableStateOf(false) }
    Section("Accès au serveur cloud") {
        s.activeFleet.value?.let { Text("Routeur de la flotte : ${it.label}", color = C.Success) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // `busy` is set before the search starts and cleared after `serverBlockers` returns,
            // which also blocks a second search.
            Button(enabled = !busy.value, onClick = {
                busy.value = true
                s.scope.launch { result.value = s.engine.serverBlockers(s.account.serverHost()); busy.value = false }
            }) { Text(if (busy.value) "Recherche…" else "Chercher ce qui bloque le serveur") }
            Spacer(Modifier.width(16.dp))
            // A blank address is reported before the list is looked at. For example, a list of 2
            // gives "2 blocage(s) vers …" in amber.
            result.value?.let { (ip, list) ->
                Text(when {
                    ip.isBlank() -> "Adresse du serveur introuvable (DNS)."
                    list.isEmpty() -> "Aucune route ni règle ne bloque $ip."
                    else -> "${list.size} blocage(s) vers $ip :"
                }, color = if (list.isEmpty()) C.Text2 else C.Amber)
            }
        }
        // Each blocker is shown on its own line as its path, id and reason.
        result.value?.second?.forEach { Text("${it.path} ${it.id} — ${it.what}", color = C.Amber) }
    }
}
