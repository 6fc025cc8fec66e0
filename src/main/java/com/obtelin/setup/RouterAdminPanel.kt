/*
 * Tab 13, router administration: the router's accounts and open sessions, a new account with a
 * role, per-account password, name, role, enable, allowed address and removal; the operator's own
 * password; the IP services; the device mode; RoMON; restore points; and the confirmed reset.
 * Messages appear in the status line (refusals of the rules shown as they are worded).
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
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import java.io.File

/**
 * Every router action in this panel goes through act below, which marks the panel busy, runs the
 * action, shows its returned text or its failure, then reloads the lists. The password,
 * own-password and reset buttons pass the status and busy holders to helper functions instead.
 * onPassword receives the operator's new password once it is accepted, and onResetDone is handed
 * on to resetConfigAction unchanged.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun RouterAdminPanel(engine: SetupEngine, onPassword: (String) -> Unit, onResetDone: (String, Boolean) -> Unit) {
    // This scope belongs to the composition, so jobs launched from it are cancelled when the panel
    // leaves the screen.
    val scope = rememberCoroutineScope()
    // These lists are filled by reload, except peers, which only romonDiscoverAction fills and
    // reload never clears.
    val users = remember { mutableStateOf<List<RouterUser>>(emptyList()) }
    val sessions = remember { mutableStateOf<List<AdminSession>>(emptyList()) }
    val services = remember { mutableStateOf<List<RouterService>>(emptyList()) }
    val mode = remember { mutableStateOf<DeviceModeState?>(null) }
    val romon = remember { mutableStateOf<RomonState?>(null) }
    val peers = remember { mutableStateOf<List<RomonNeighbor>>(emptyList()) }
    val points = remember { mutableStateOf<List<RestorePoint>>(emptyList()) }
    val addName = remember { mutableStateOf("") }
    val addNote = remember { mutableStateOf("") }
    // The starting password is generated once, with the argument 12, when the panel is first
    // composed; the Générer button replaces it.
    val addPw = remember { mutableStateOf(Passwords.generate(12)) }
    val addRole = remember { mutableStateOf(RouterRole.TECH) }
    val addAddress = remember { mutableStateOf("") }
    // A missing key reads as an empty field, except for the address, where a missing key falls
    // back to the account's current address.
    val edit = remember { mutableStateOf<Map<String, String>>(emptyMap()) } // champ par compte : "id:pw", "id:name", "id:addr"
    val ownPw = remember { mutableStateOf("") }
    val romonSecret = remember { mutableStateOf("") }
    // When null, the mode section shows the router's own mode and features. The first chip or
    // checkbox click stores a pending choice here, and nothing in this panel sets it back to null.
    val wanted = remember { mutableStateOf<Pair<String, Map<String, Boolean>>?>(null) }
    val reset = remember { mutableStateOf(false) }
    // Both reset options start checked and are read only when the confirmation dialog is accepted.
    val defaults = remember { mutableStateOf(true) }
    val keepUsers = remember { mutableStateOf(true) }
    // Holds the status text and a success flag; the empty starting text keeps the status line
    // hidden.
    val msg = remember { mutableStateOf("" to true) }
    val busy = remember { mutableStateOf(false) }

    // Reads the six tables one after another. A failure on any read throws to the caller and
    // leaves the values that were not yet read as they were.
    suspend fun reload() {
        users.value = engine.routerUsers(); sessions.value = engine.adminSessions(); services.value = engine.routerServices()
        mode.value = engine.deviceModeState(); romon.value = engine.romonState(); points.value = engine.restorePoints()
    }
    // The reload failure is swallowed so that it cannot replace the action's own message. Any
    // exception from the action becomes a red message, using "échec" when the exception has no
    // text.
    fun act(block: suspend () -> String) = scope.launch {
        busy.value = true; msg.value = "…" to true
        msg.value = runCatching { block() }.fold({ it to true }, { (it.message ?: "échec") to false })
        runCatching { reload() }
        busy.value = false
    }
    // The map is keyed as "<id>:pw", "<id>:name" or "<id>:addr", so each account keeps its own
    // drafts.
    fun field(key: String) = edit.value[key].orEmpty()
    // A new map is assigned instead of being changed in place, so the state sees a different value
    // and the fields recompose.
    fun setField(key: String, v: String) { edit.value = edit.value + (key to v) }
    // Runs once, on first composition, through act so that a failed first load appears in the
    // status line. With three accounts read, the message is "3 compte(s)".
    LaunchedEffect(Unit) { act { reload(); "${users.value.size} compte(s)" } }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Green for success, red for failure, and nothing while the text is blank.
        if (msg.value.first.isNotBlank()) Text(msg.value.first, color = if (msg.value.second) C.Success else C.Error)
        Section("Comptes du routeur") {
            users.value.forEach { u ->
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Shows the role label when the account maps to a known role, otherwise the
                    // raw group. For example, a disabled account "admin" with no known role in
                    // group "full" reads "admin · full · désactivé". The "vous" tag marks the name
                    // used by the current connection.
                    Text("${u.name} · ${u.role?.label ?: u.group}" + (if (u.disabled) " · désactivé" else "") +
                        (if (u.address.isNotBlank()) " · depuis ${u.address}" else "") + (if (u.technical) " · compte technique" else "") +
                        (if (u.name == engine.config?.username) " · vous" else ""), fontWeight = FontWeight.SemiBold)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.Center) {
                        // Unlike the own-password field, this one is not masked.
                        OutlinedTextField(field("${u.id}:pw"), { setField("${u.id}:pw", it) }, label = { Text("Nouveau mot de passe") }, singleLine = true, modifier = Modifier.width(190.dp))
                        // The field is read when the button is clicked, so the action receives the
                        // latest draft.
                        TextButton(enabled = !busy.value, onClick = { act { setRouterPasswordAction(engine, u, field("${u.id}:pw")) } }) { Text("Changer") }
                        // Trimming on every keystroke means leading and trailing blanks never stay
                        // in the draft.
                        OutlinedTextField(field("${u.id}:name"), { setField("${u.id}:name", it.trim()) }, label = { Text("Nouveau nom") }, singleLine = true, modifier = Modifier.width(150.dp))
                        TextButton(enabled = !busy.value, onClick = { act { renameRouterUserAction(engine, u, field("${u.id}:name")) } }) { Text("Renommer") }
                        // Until the field is edited, it shows the account's current address, so
                        // clicking Limiter without changes sends that address back.
                        val addr = edit.value["${u.id}:addr"] ?: u.address
                        OutlinedTextField(addr, { setField("${u.id}:addr", it.trim()) }, label = { Text("Adresses permises") }, singleLine = true, modifier = Modifier.width(170.dp))
                        TextButton(enabled = !busy.value, onClick = { act { setRouterUserAddressAction(engine, u, addr) } }) { Text("Limiter") }
                        // The chip matching the account's current role is selected; a click sends
                        // that role straight to the engine.
                        RouterRole.entries.forEach { r -> FilterChip(u.role == r, { act { engine.setRouterUserRole(u, r) } }, { Text(r.label) }) }
                        // u.disabled is passed as the new enabled flag, so the button flips the
                        // current state: a disabled account gets true and is enabled.
                        TextButton(enabled = !busy.value, onClick = { act { engine.setRouterUserEnabled(u, u.disabled) } }) { Text(if (u.disabled) "Activer" else "Désactiver") }
                        // The account is removed at once, with no confirmation.
                        TextButton(enabled = !busy.value, onClick = { act { engine.removeRouterUser(u) } }) { Text("Supprimer", color = C.Error) }
                    }
                }
            }
            // An empty list joins to an empty string, which ifBlank turns into "aucune".
            Text("Sessions ouvertes : " + sessions.value.joinToString(" · ") { "${it.name} (${it.via}, ${it.address}, ${it.since})" }.ifBlank { "aucune" }, color = C.Text2)
        }
        Section("Nouveau compte") {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalArrangement = Arrangement.Center) {
                // The name is trimmed as it is typed, the same way as the rename field.
                OutlinedTextField(addName.value, { addName.value = it.trim() }, label = { Text("Nom") }, singleLine = true, modifier = Modifier.width(160.dp))
                OutlinedTextField(addPw.value, { addPw.value = it }, label = { Text("Mot de passe") }, singleLine = true, modifier = Modifier.width(190.dp))
                TextButton(onClick = { addPw.value = Passwords.generate(12) }) { Text("Générer") }
                OutlinedTextField(addAddress.value, { addAddress.value = it.trim() }, label = { Text("Adresses permises") }, singleLine = true, modifier = Modifier.width(170.dp))
                OutlinedTextField(addNote.value, { addNote.value = it }, label = { Text("Note") }, singleLine = true, modifier = Modifier.width(160.dp))
            }
            // AdminKit.strength must return 1 to 4, since the value minus one indexes the four
            // labels; for example, 3 gives "bonne". The caps-lock check is read only when this
            // text recomposes.
            Text("Solidité : " + listOf("faible", "moyenne", "bonne", "excellente")[AdminKit.strength(addPw.value) - 1] +
                if (Passwords.capsLockOn()) " · majuscules verrouillées" else "", color = C.Text2)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { RouterRole.entries.forEach { r -> FilterChip(addRole.value == r, { addRole.value = r }, { Text(r.label) }) } }
            Text(addRole.value.description, color = C.Text2)
            // The three state holders are passed along with their values, so the helper can change
            // those fields after creating the account.
            Button(enabled = !busy.value, onClick = {
                act { addRouterUserAndReset(engine, addName.value, addPw.value, addRole.value, addAddress.value, addNote.value, addName, addNote, addPw) }
            }) { Text("Créer le compte") }
        }
        Section("Mon mot de passe") {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Masked, unlike the other password fields on this page.
                OutlinedTextField(ownPw.value, { ownPw.value = it }, label = { Text("Nouveau mot de passe") }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation(), modifier = Modifier.width(220.dp))
                // This bypasses act: it sets busy itself, and changeOwnPasswordAndNotify receives
                // msg and busy to report the result. On success, the callback clears the field and
                // hands the new password to onPassword.
                Button(enabled = !busy.value, onClick = {
                    busy.value = true
                    scope.launch { changeOwnPasswordAndNotify(engine, ownPw.value, { ownPw.value = ""; onPassword(it) }, msg, busy); runCatching { reload() } }
                }) { Text("Changer mon mot de passe") }
            }
        }
        Section("Services") {
            services.value.forEach { s ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The amber warning shows only for a risky service that is currently open.
                    Text("${s.name} (${s.port})" + if (s.risky && !s.disabled) " · non chiffré" else "", color = if (s.risky && !s.disabled) C.Amber else C.Text, modifier = Modifier.width(260.dp))
                    Text(if (s.disabled) "fermé" else "ouvert", color = C.Text2, modifier = Modifier.width(80.dp))
                    // Vital services get no button. s.disabled is passed as the new enabled flag,
                    // so the button flips the service's state.
                    if (!s.vital) TextButton(enabled = !busy.value, onClick = { act { setServiceEnabled(engine, s, s.disabled) } }) { Text(if (s.disabled) "Ouvrir" else "Fermer") }
                }
            }
            // The button is clickable only while at least one risky service is open.
            Button(enabled = !busy.value && services.value.any { it.risky && !it.disabled }, onClick = { act { closeUnencryptedServices(engine, services) } }) { Text("Fermer les services non chiffrés") }
        }
        // Shown only once reload has read the device mode.
        mode.value?.let { m ->
            Section("Mode appareil") {
                Text("Mode « ${m.mode} »" + if (m.pending) " · changement en attente (appuyez sur le bouton du routeur)" else "", color = C.Text2)
                // The pending choice if there is one, else the router's current mode and feature
                // map.
                val w = wanted.value ?: (m.mode to m.features)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The offered modes depend on the router's RouterOS version, which is an empty
                    // string when no fingerprint was read. Picking a mode keeps the current
                    // feature choices.
                    AdminKit.modes(engine.deviceVersion()).forEach { (id, label) -> FilterChip(w.first == id, { wanted.value = id to w.second }, { Text(label) }) }
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Lists only labelled features whose key the router reports; a reported
                    // feature without a label is not shown.
                    AdminKit.FEATURE_LABELS.filterKeys { it in m.features }.forEach { (k, label) ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // A feature with no value in the map shows as unchecked. Toggling
                            // copies the map with that one key changed.
                            Checkbox(w.second[k] == true, { on -> wanted.value = w.first to (w.second + (k to on)) }); Text(label)
                        }
                    }
                }
                // Sends w even when it matches the router's current state.
                Button(enabled = !busy.value, onClick = { act { engine.requestMode(w.first, w.second) } }) { Text("Demander ce mode") }
            }
        }
        // The section stays hidden until RoMON has been read and only appears when the router
        // supports it.
        romon.value?.takeIf { it.supported }?.let { r ->
            Section("RoMON") {
                Text((if (r.enabled) "Actif" else "Inactif") + (if (r.id.isNotBlank()) " · ${r.id}" else "") + if (r.hasSecret) " · secret défini" else "", color = C.Text2)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(romonSecret.value, { romonSecret.value = it }, label = { Text("Secret") }, singleLine = true, modifier = Modifier.width(180.dp))
                    // The helper receives the secret's state holder, not just its text, so it can
                    // read or change the field.
                    Button(enabled = !busy.value, onClick = { act { romonSecretEnableAction(engine, romonSecret) } }) { Text("Activer") }
                    TextButton(enabled = !busy.value, onClick = { act { romonSecretAction(engine, false, romonSecret) } }) { Text("Désactiver") }
                    // Neighbour discovery is offered only while RoMON is active; its results go
                    // into peers.
                    TextButton(enabled = !busy.value && r.enabled, onClick = { act { romonDiscoverAction(engine, peers) } }) { Text("Chercher les voisins") }
                }
                peers.value.forEach { p -> Text("${p.identity} · ${p.board} · ${p.version} · ${p.address} · ${p.hops} saut(s)", color = C.Text2) }
            }
        }
        Section("Points de restauration") {
            Button(enabled = !busy.value, onClick = { act { manualRestorePointAction(engine) } }) { Text("Créer un point de restauration") }
            points.value.forEach { p ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Integer division: a file of 2500 bytes shows as 2 Ko.
                    Text("${p.name} · ${p.size / 1024} Ko · ${p.created}", modifier = Modifier.width(420.dp))
                    TextButton(enabled = !busy.value, onClick = {
                        act {
                            // The folder is created if missing; mkdirs does nothing when it
                            // already exists.
                            val dir = File(RouterScope.dir(), "sauvegardes").apply { mkdirs() }
                            // Only the part after the last slash is kept, so "dossier/x.backup" is
                            // written as "x.backup", replacing any local file with that name. The
                            // bytes come through withFiles, using FTP first and SFTP otherwise.
                            File(dir, p.name.substringAfterLast('/')).writeBytes(engine.withFiles { it.get(p.name) })
                            "copié dans ${dir.absolutePath}"
                        }
                    }) { Text("Copier sur ce PC") }
                    // The restore starts at once, with no confirmation.
                    TextButton(enabled = !busy.value, onClick = { act { engine.restoreFrom(p) } }) { Text("Restaurer") }
                    TextButton(enabled = !busy.value, onClick = { act { deleteRestorePointAction(engine, p) } }) { Text("Supprimer", color = C.Error) }
                }
            }
        }
        Section("Réinitialiser le routeur") {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(defaults.value, { defaults.value = it }); Text("Revenir à la configuration d'usine (sinon routeur vide)")
                Checkbox(keepUsers.value, { keepUsers.value = it }); Text("Garder les comptes")
            }
            // This only opens the confirmation dialog; nothing is reset here.
            Button(enabled = !busy.value, onClick = { reset.value = true }) { Text("Réinitialiser…", color = C.Error) }
        }
    }
    // The dialog is drawn outside the scrolling column so it overlays the page. Accepting it sets
    // busy and starts resetConfigAction directly, without act, so no reload follows.
    if (reset.value) AlertDialog(
        onDismissRequest = { reset.value = false },
        title = { Text("Réinitialiser le routeur ?") },
        text = { Text("Toute la configuration sera effacée et le routeur redémarrera. Cette action est définitive.") },
        confirmButton = { TextButton(onClick = {
            reset.value = false; busy.value = true
            scope.launch { resetConfigAction(engine, defaults.value, keepUsers.value, onResetDone, msg, busy) }
        }) { Text("Réinitialiser", color = C.Error) } },
        dismissButton = { TextButton(onClick = { reset.value = false }) { Text("Annuler") } },
    )
}

/** Version RouterOS lue à l'audit de connexion, pour les modes proposés. */
private fun SetupEngine.deviceVersion(): String = fingerprint?.version.orEmpty()
