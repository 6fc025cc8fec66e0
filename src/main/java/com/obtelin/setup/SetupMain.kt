/*
 * MAIN stage: MainState holds the program's state for the signed-in account (engine, fleet, connect
 * form, connection outcome, wizard); SetupMain shows the launcher (connect form and its actionable
 * errors, routers found on the LAN, recent routers, the PIN lock) and, once connected, the router.
 */
package com.obtelin.setup

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obtelin.ticket.data.setup.RouterAutoSetup
import com.obtelin.ticket.platform.JpSound
import com.obtelin.ticket.platform.SoundFx
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers

/** L'état du programme pour le compte connecté. */
internal class MainState(val account: CloudAccount, val scope: CoroutineScope) {
    val engine = SetupEngine()
    val fleet = FleetService(account)
    val host = mutableStateOf("192.168.88.1")
    val port = mutableStateOf("8728")
    val user = mutableStateOf("admin")
    val pass = mutableStateOf("")
    val rememberPass = mutableStateOf(true)
    val connecting = mutableStateOf(false)
    val connectError = mutableStateOf<String?>(null)
    val apiClosed = mutableStateOf<ApiClosedException?>(null)
    val captive = mutableStateOf<HotspotCaptiveException?>(null)
    val captiveRetry = mutableStateOf(0)
    val loginIssue = mutableStateOf<LoginDiagnosis?>(null)
    val fixing = mutableStateOf(false)
    val connectProgress = mutableStateOf<String?>(null)
    val connectJob = mutableStateOf<Job?>(null)
    val activeFleet = mutableStateOf<FleetRouter?>(null)
    val linkMatch = mutableStateOf<RouterIdentityKit.Match?>(null)
    val linkAfterConnect = mutableStateOf(false)
    val linkDialog = mutableStateOf(false)
    val audit = mutableStateOf<RouterAutoSetup.Audit?>(null)
    val opts = mutableStateOf<RouterAutoSetup.Options?>(null)
    val bridgePorts = mutableStateOf<Set<String>>(emptySet())
    val modeRequested = mutableStateOf<String?>(null)
    /** Choix de l'assistant hors options du routeur : portail, forfaits, devise… et le nouveau mot de passe admin. */
    val zone = mutableStateOf(ZoneSetup(plans = PlanDraft.load(), currency = Currency.load()))
    val adminPassword = mutableStateOf("")
    val connected = mutableStateOf(false)
    val tab = mutableStateOf(1)
    val page = mutableStateOf(Page.DIAG)
    val steps = mutableStateOf<List<RouterAutoSetup.Step>>(emptyList())
    val finished = mutableStateOf(false)
    val pcPort = mutableStateOf<String?>(null)
    val pcIp = mutableStateOf("")
    val resetNotice = mutableStateOf<String?>(null)
    /** Onglet à rouvrir après la reconnexion qui suit une réinitialisation, et l'heure de celle-ci. */
    val preTab = mutableStateOf(1)
    val resetAt = mutableStateOf(0L)
    val firstLogin = mutableStateOf<FirstLogin?>(null)
    val recent = mutableStateOf(RecentRouters.list())
    val found = mutableStateOf<List<FoundRouter>>(emptyList())
    val scanning = mutableStateOf(false)
    val soundOn = mutableStateOf(LanAlerts.soundOn)
    // La flotte du compte et l'état de ses sondes.
    val routers = mutableStateOf(FleetStore.cached(account.lastEmail).sortedWith(routerLabelOrder))
    val fleetError = mutableStateOf<String?>(null)
    val loadingFleet = mutableStateOf(false)
    val checkingPath = mutableStateOf(false)
    val path = mutableStateOf<PathReport?>(null)
    val probing = mutableStateOf(false)
    val probeDone = mutableStateOf<Set<String>>(emptySet())
    val reach = mutableStateOf<Map<String, Reach>>(emptyMap())
    val conflict = mutableStateOf<Map<String, String>>(emptyMap())
    val fps = mutableStateOf<Map<String, RouterFingerprint>>(emptyMap())
    val live = mutableStateOf<Map<String, LiveInfo>>(emptyMap())
    val connectingId = mutableStateOf<String?>(null)
    val launcherError = mutableStateOf<Pair<String, String>?>(null)
    val transfersIn = mutableStateOf(0)
    /** Dernière tentative (cible, port, utilisateur, mot de passe), reprise après le portail captif. */
    var lastAttempt: List<Any> = emptyList()

    fun connect(target: String, port: Int, user: String, password: String) {
        lastAttempt = listOf(target, port, user, password)
        connectTo(
            scope, connecting, connectError, apiClosed, captive, loginIssue, connectProgress, engine, account,
            activeFleet, linkMatch, linkAfterConnect, audit, opts, bridgePorts, modeRequested, connected, tab, page,
            steps, finished, pcPort, pcIp, resetNotice, firstLogin, fleet, linkDialog, rememberPass, recent, found,
            captiveRetry, connectJob, host, target, port, user, password,
        )
    }

    fun connectFromRecent(e: RecentRouters.Entry) = scope.launch {
        user.value = e.user; port.value = e.port.toString()
        rememberedPasswordConnect(
            e, pass, rememberPass, scope, connecting, connectError, apiClosed, captive, loginIssue, connectProgress,
            engine, account, activeFleet, linkMatch, linkAfterConnect, audit, opts, bridgePorts, modeRequested,
            connected, tab, page, steps, finished, pcPort, pcIp, resetNotice, firstLogin, fleet, linkDialog, recent,
            found, captiveRetry, connectJob, host,
        )
    }

    fun fixAndReconnect(d: LoginDiagnosis) = scope.launch {
        fixing.value = true
        fixApiPolicyAndConnect(
            engine, d, host, user, pass, fixing, scope, connecting, connectError, apiClosed, captive, loginIssue,
            connectProgress, account, activeFleet, linkMatch, linkAfterConnect, audit, opts, bridgePorts, modeRequested,
            connected, tab, page, steps, finished, pcPort, pcIp, resetNotice, firstLogin, fleet, linkDialog, rememberPass,
            recent, found, captiveRetry, connectJob,
        )
    }

    /** Recharge la flotte (depuis le cache), la garde hors ligne, puis vérifie le chemin et sonde chaque routeur. */
    fun refreshFleet() = scope.launch {
        if (loadingFleet.value) return@launch
        loadingFleet.value = true
        fleet.load(FleetStore.cached(account.lastEmail)).fold(
            onSuccess = { list ->
                routers.value = list.sortedWith(routerLabelOrder); fleetError.value = null
                withContext(Dispatchers.IO) { SaveFleetBlock(account, list).run() }
            },
            onFailure = { fleetError.value = it.message },
        )
        loadingFleet.value = false
        countTransfersIn(fleet, transfersIn)
        launcherScreenCheckAndProbe(routers, checkingPath, account, path, probing, probeDone, found.value, reach, soundOn, fleet, conflict, fps, live)
    }

    val open = OpenFleetAction(scope, connectingId, launcherError, connectProgress, account, fleet, engine, activeFleet, linkMatch,
        audit, opts, bridgePorts, modeRequested, connected, tab, page, steps, finished, pcPort, pcIp, connectJob)

    /** Après une réinitialisation : cherche le routeur sur le réseau et s'y reconnecte (4 minutes), puis rouvre [preTab]. */
    suspend fun reconnectAfterReset(every: Long = 10_000) {
        while (!connected.value && System.currentTimeMillis() - resetAt.value < 240_000) {
            delay(every) // le routeur a répondu mais redémarre : chaque essai attend d'abord
            scan(scope, scanning, found, engine, host, connected)
            if (!connecting.value && RemoteKit.tcpOpen(host.value, port.value.toIntOrNull() ?: 8728, 1500)) {
                connect(host.value, port.value.toIntOrNull() ?: 8728, user.value, pass.value)
                connectJob.value?.join()
            }
        }
        if (connected.value) tab.value = preTab.value
        resetNotice.value = null
    }

    fun disconnect() {
        connectJob.value?.cancel()
        engine.disconnect()
        connected.value = false; audit.value = null; firstLogin.value = null; activeFleet.value = null; linkMatch.value = null
    }
}

/** Routeurs d'usine déjà signalés (son) pendant cette session. */
private val alerted = mutableSetOf<String>()

/** Action « rechercher » du lanceur : balaye le réseau, classe les routeurs trouvés, signale ceux d'usine. */
internal fun scan(
    scope: CoroutineScope,
    scanning: MutableState<Boolean>,
    found: MutableState<List<FoundRouter>>,
    engine: SetupEngine,
    host: MutableState<String>,
    connected: MutableState<Boolean>,
) {
    if (scanning.value) return
    scanning.value = true
    scope.launch {
        try {
            val list = LanDiscovery.discover()
            found.value = list
            // Sans routeur connecté et sans adresse saisie, le premier routeur prêt est proposé.
            if (!connected.value && host.value.isBlank()) list.firstOrNull { it.ready }?.let { host.value = it.ip }
            val fresh = factoryAlerts(list, engine, connected.value).map(LanAlerts::key).filter { alerted.add(it) }
            if (fresh.isNotEmpty() && LanAlerts.soundOn) SoundFx.play(JpSound.RadarPing)
        } finally {
            scanning.value = false
        }
    }
}

/** Routeurs d'usine à signaler : ni ignorés, ni le routeur connecté. */
internal fun factoryAlerts(list: List<FoundRouter>, engine: SetupEngine, connected: Boolean): List<FoundRouter> {
    val ignored = LanAlerts.ignored()
    return list.filter {
        it.mikrotik && LanAlerts.looksFactory(it) && LanAlerts.key(it) !in ignored && !(connected && engine.config?.host == it.ip)
    }
}

/** Étape MAIN : le lanceur, puis le routeur connecté. */
@Composable
internal fun SetupMain(account: CloudAccount) {
    val scope = rememberCoroutineScope()
    val s = remember { MainState(account, scope) }
    LaunchedEffect(Unit) { SoundFx.setEnabled(LanAlerts.soundOn); s.refreshFleet() }
    // Derrière un portail captif, la connexion est retentée tant que le bloc reste affiché.
    LaunchedEffect(s.captiveRetry.value) {
        if (s.captive.value == null || s.lastAttempt.size < 4) return@LaunchedEffect
        delay(10_000)
        val (t, p, u, pw) = s.lastAttempt
        if (s.captive.value != null && !s.connecting.value) s.connect(t as String, p as Int, u as String, pw as String)
    }
    // Après une réinitialisation : le routeur est cherché sur le réseau pendant 4 minutes, puis rouvert sur preTab.
    LaunchedEffect(s.resetAt.value) { if (s.resetAt.value != 0L) s.reconnectAfterReset() }
    if (s.connected.value) Column(Modifier.fillMaxSize()) {
        Row(Modifier.padding(horizontal = 24.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("${s.audit.value?.identity.orEmpty()} · ${s.engine.config?.apiHost ?: s.host.value}" + (if (s.engine.remote != null) " (à distance)" else ""),
                fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            TextButton(onClick = { s.disconnect() }) { Text("Déconnecter", color = C.Error) }
        }
        Shell(s) { RouterView(s) }
        LinkDialog(s)
    } else Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        s.resetNotice.value?.let { Text(it, color = C.Amber) }
        LauncherScreen(s)
    }
}

@Composable
private fun LauncherScreen(s: MainState) {
    Text("ObteLin Setup — ${s.account.lastEmail}", fontSize = 22.sp, fontWeight = FontWeight.Bold)
    Section("Se connecter à un routeur") {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(s.host.value, { s.host.value = it.trim() }, label = { Text("Adresse") }, singleLine = true, modifier = Modifier.width(200.dp))
            OutlinedTextField(s.port.value, { s.port.value = it.filter(Char::isDigit).take(5) }, label = { Text("Port") }, singleLine = true, modifier = Modifier.width(100.dp))
            OutlinedTextField(s.user.value, { s.user.value = it }, label = { Text("Utilisateur") }, singleLine = true, modifier = Modifier.width(160.dp))
            OutlinedTextField(s.pass.value, { s.pass.value = it }, label = { Text("Mot de passe") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(), modifier = Modifier.width(180.dp))
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(s.rememberPass.value, { s.rememberPass.value = it })
            Text("Mémoriser le mot de passe")
            Checkbox(s.linkAfterConnect.value, { s.linkAfterConnect.value = it })
            Text("Lier à ma flotte")
            Spacer(Modifier.width(24.dp))
            Button(enabled = !s.connecting.value && s.host.value.isNotBlank(), onClick = {
                s.connect(s.host.value, s.port.value.toIntOrNull() ?: 8728, s.user.value, s.pass.value)
            }) { Text(if (s.connecting.value) "Connexion…" else "Se connecter") }
        }
        s.connectProgress.value?.let { Text(it, color = C.Cyan) }
        s.connectError.value?.let { Text(it, color = C.Error) }
        s.apiClosed.value?.let { e ->
            Text(e.message.orEmpty(), color = C.Error)
            Text("Services : ${e.scan.summary}", color = C.Text2)
            Code("/ip service enable api")
        }
        s.captive.value?.let { e ->
            Text(e.message.orEmpty(), color = C.Amber)
            Text("Page de connexion : ${e.loginUrl}", color = C.Text2)
            Code(e.bypassCommand)
            Text("Services : ${e.scan.summary}", color = C.Text2)
        }
        s.loginIssue.value?.let { d ->
            Text(d.message, color = C.Error)
            d.fixCommand?.let { fix ->
                Code(fix)
                Button(enabled = !s.fixing.value, onClick = { s.fixAndReconnect(d) }) {
                    Text(if (s.fixing.value) "Correction…" else "Autoriser l'API et reconnecter")
                }
            }
        }
    }
    FleetSection(s)
    LanSection(s)
    Section("Routeurs récents") {
        if (s.recent.value.isEmpty()) Text("Aucun routeur récent.", color = C.Muted)
        s.recent.value.forEach { e ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${e.identity.ifBlank { e.host }}  ${e.host}:${e.port}  ${e.user}  ${e.board}", Modifier.weight(1f))
                TextButton(enabled = !s.connecting.value, onClick = { s.connectFromRecent(e) }) { Text("Se connecter") }
                TextButton(onClick = { s.host.value = e.host; s.port.value = e.port.toString(); s.user.value = e.user }) { Text("Choisir") }
                TextButton(onClick = { RecentRouters.forget(e); s.recent.value = RecentRouters.list() }) { Text("Oublier", color = C.Error) }
            }
        }
    }
    UpdateSection(s.account)
    PinSettings()
}

/** Routeurs MikroTik trouvés sur le réseau local, et alertes des routeurs d'usine. */
@Composable
private fun LanSection(s: MainState) {
    val sound = s.soundOn
    val ignoredTick = remember { mutableStateOf(0) }
    Section("Routeurs MikroTik détectés") {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Button(enabled = !s.scanning.value, onClick = ScanAction(s.scope, s.scanning, s.found, s.engine, s.host, s.connected)) {
                Text(if (s.scanning.value) "Recherche…" else "Rechercher sur le réseau")
            }
            Spacer(Modifier.width(16.dp))
            Checkbox(sound.value, { LanAlerts.soundOn = it; sound.value = it })
            Text("Son des alertes")
        }
        ignoredTick.value
        factoryAlerts(s.found.value, s.engine, s.connected.value).forEach { f ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("⚠ ${f.ip} (${f.mac.ifBlank { "MAC inconnue" }}) semble sortir d'usine : à configurer.", color = C.Amber, modifier = Modifier.weight(1f))
                TextButton(onClick = { LanAlerts.ignore(f); ignoredTick.value++ }) { Text("Ignorer") }
            }
        }
        if (LanAlerts.ignored().isNotEmpty()) TextButton(onClick = { LanAlerts.unignoreAll(); ignoredTick.value++ }) { Text("Réafficher les alertes ignorées") }
        s.found.value.forEach { f ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    listOf(f.ip, f.mac, f.identity, f.board, f.version, if (f.ready) "prêt" else "").filter { it.isNotBlank() }.joinToString("  ·  "),
                    color = if (f.mikrotik) C.Text else C.Muted, modifier = Modifier.weight(1f),
                )
                TextButton(onClick = { s.host.value = f.ip; s.port.value = if (!f.apiOpen && f.apiSslOpen) "8729" else "8728" }) { Text("Choisir") }
            }
        }
    }
}

/** Le routeur connecté : l'assistant, sur sa première page (diagnostic). */
@Composable
private fun RouterView(s: MainState) {
    val a = s.audit.value ?: return
    WizardPages(s) {
        Section("${Page.DIAG.label} — ${Page.DIAG.hint}") {
            listOf(
                "Identité" to a.identity, "Modèle" to a.board, "RouterOS" to a.version,
                "Réseau local" to (a.lanAddress ?: "—"), "Internet (WAN)" to (a.wan ?: "—"),
                "Mode appareil" to a.deviceMode.ifBlank { "—" },
                "Fonctions bloquées" to a.blockedFeatures.sorted().joinToString(", ").ifBlank { "aucune" },
            ).forEach { (k, v) -> Row { Text(k, color = C.Text2, modifier = Modifier.width(180.dp)); Text(v) } }
            DeviceModeRequest(s, a)
        }
        LoginTest(s)
        ServerPath(s)
    }
    s.firstLogin.value?.let { fl ->
        AlertDialog(
            onDismissRequest = { s.firstLogin.value = null },
            title = { Text("Premier accès à ce routeur") },
            text = {
                Text(listOfNotNull(
                    "Le compte « ${fl.user} » n'a pas de mot de passe.".takeIf { fl.emptyPassword },
                    "La configuration d'usine (defconf) est encore en place.".takeIf { fl.defconf },
                    "Le nom du routeur est encore celui d'usine.".takeIf { fl.defaultIdentity },
                ).joinToString("\n"))
            },
            confirmButton = { TextButton(onClick = { s.firstLogin.value = null }) { Text("Compris") } },
            dismissButton = {
                TextButton(onClick = {
                    val fp = s.engine.fingerprint
                    FirstLoginStore.dismiss(fp?.serial?.takeIf { fp.hasSerial } ?: s.host.value)
                    s.firstLogin.value = null
                }) { Text("Ne plus afficher pour ce routeur") }
            },
        )
    }
}

/** Teste un identifiant sur ce routeur sans changer de session. */
@Composable
private fun LoginTest(s: MainState) {
    val u = remember { mutableStateOf("") }
    val p = remember { mutableStateOf("") }
    val result = remember { mutableStateOf<Boolean?>(null) }
    Section("Tester un identifiant") {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(u.value, { u.value = it; result.value = null }, label = { Text("Utilisateur") }, singleLine = true, modifier = Modifier.width(180.dp))
            OutlinedTextField(p.value, { p.value = it; result.value = null }, label = { Text("Mot de passe") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(), modifier = Modifier.width(180.dp))
            Button(enabled = u.value.isNotBlank(), onClick = { s.scope.launch { result.value = s.engine.canLogin(u.value, p.value) } }) { Text("Tester") }
            result.value?.let { Text(if (it) "Identifiants acceptés" else "Identifiants refusés", color = if (it) C.Success else C.Error) }
        }
    }
}

/** Réglage du code d'accès : définir, retirer, verrou au lancement, délai d'inactivité. */
@Composable
private fun PinSettings() {
    val enabled = remember { mutableStateOf(AppLock.enabled) }
    val pin = remember { mutableStateOf("") }
    val msg = remember { mutableStateOf("") }
    val atStart = remember { mutableStateOf(AppLock.lockAtStart) }
    val idle = remember { mutableStateOf(AppLock.idleMinutes.toString()) }
    Section("Code d'accès") {
        Text(if (enabled.value) "Un code protège l'application." else "Aucun code défini.", color = C.Text2)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(pin.value, { pin.value = it.filter(Char::isDigit).take(8) }, label = { Text("Nouveau code (4 à 8 chiffres)") },
                singleLine = true, visualTransformation = PasswordVisualTransformation(), modifier = Modifier.width(260.dp))
            Button(onClick = {
                msg.value = when {
                    !AppLock.validPin(pin.value) -> "Le code doit contenir 4 à 8 chiffres."
                    AppLock.weakPin(pin.value) -> "Code trop évident : évitez les répétitions, suites et années."
                    else -> { AppLock.setPin(pin.value); enabled.value = true; "Code enregistré." }
                }
                pin.value = ""
            }) { Text("Définir") }
            if (enabled.value) TextButton(onClick = { AppLock.clear(); enabled.value = false; msg.value = "Code retiré." }) { Text("Retirer le code", color = C.Error) }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(atStart.value, { AppLock.lockAtStart = it; atStart.value = it })
            Text("Demander le code au lancement")
            Spacer(Modifier.width(24.dp))
            OutlinedTextField(idle.value, { v ->
                idle.value = v.filter(Char::isDigit).take(3); idle.value.toIntOrNull()?.let { AppLock.idleMinutes = it }
            }, label = { Text("Verrou après inactivité (min, 0 = jamais)") }, singleLine = true, modifier = Modifier.width(300.dp))
        }
        if (msg.value.isNotBlank()) Text(msg.value, color = C.Amber)
    }
}

/** Commande RouterOS à copier. */
@Composable
internal fun Code(text: String) = SelectionContainer {
    Text(text, fontFamily = FontFamily.Monospace, color = C.Cyan, modifier = Modifier.background(C.Elevated, RoundedCornerShape(6.dp)).padding(8.dp))
}

/** Bloc titré. */
@Composable
internal fun Section(title: String, content: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth().background(C.Surface, RoundedCornerShape(10.dp)).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, fontWeight = FontWeight.SemiBold, color = C.Cyan)
        content()
    }
}
