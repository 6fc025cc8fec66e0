/*
 * The launcher's fleet actions over the screen's state: the path check to the cloud server, the
 * probe of every router, opening a fleet router (locally or through the cloud), and adopting the
 * fleet entry that owns the router just connected.
 */
package com.obtelin.setup

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.cloud.VpsCredentials
import com.obtelin.ticket.data.setup.RouterAutoSetup
import com.obtelin.ticket.domain.model.RouterConfig
import java.net.URI
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Only the `activeFleet` holder is written here; `adoptOwner` and `openFleet` call this rather
 * than assigning the state directly.
 */
internal fun setActiveFleet(activeFleet: MutableState<FleetRouter?>, r: FleetRouter?) { activeFleet.value = r }

internal fun setLinkMatch(linkMatch: MutableState<RouterIdentityKit.Match?>, m: RouterIdentityKit.Match?) { linkMatch.value = m }

/**
 * `openFleet` sets this to the opened router's id and puts it back to null when the connection
 * fails.
 */
fun SetupEngine.setFleetId(id: String?) { fleetId = id }

/** Vérifie le chemin de ce PC jusqu'au serveur cloud (ports du serveur et des routeurs). */
internal suspend fun checkPath(
    checkingPath: MutableState<Boolean>,
    account: CloudAccount,
    path: MutableState<PathReport?>,
    routers: List<FleetRouter>,
) {
    // The flag is set before the check and cleared in `finally`, so it is reset even if
    // `NetPath.check` throws. While it is set, `probeAll` returns at once and the refresh button
    // stays disabled.
    checkingPath.value = true
    try {
        val base = runCatching { URI(account.baseUrl) }.getOrNull()
        // An explicit port wins. Without one, `URI.port` is -1, so a base with the `http` scheme
        // gives 80 and anything else gives 443. A base that fails to parse also gives 443, because
        // its scheme is null.
        val webPort = base?.port?.takeIf { it > 0 } ?: if (base?.scheme == "http") 80 else 443
        // The web port is always checked first. Then comes the API port of each router whose
        // `vpsHost` equals the server host; routers hosted elsewhere add nothing.
        path.value = NetPath.check(account.serverHost(), listOf(webPort) + routers.filter { it.vpsHost == account.serverHost() }.map { it.apiPort })
    } finally {
        checkingPath.value = false
    }
}

/** Sonde tous les routeurs de la flotte et attend la fin des sondes. */
internal suspend fun probeAll(
    probing: MutableState<Boolean>,
    probeDone: MutableState<Set<String>>,
    found: List<FoundRouter>,
    reach: MutableState<Map<String, Reach>>,
    soundOn: MutableState<Boolean>,
    fleet: FleetService,
    conflict: MutableState<Map<String, String>>,
    fps: MutableState<Map<String, RouterFingerprint>>,
    live: MutableState<Map<String, LiveInfo>>,
    checkingPath: MutableState<Boolean>,
    account: CloudAccount,
    path: MutableState<PathReport?>,
    routers: List<FleetRouter>,
    detectAuth: Boolean = false,
) {
    // A second call during a probe or a path check returns silently, without probing anything.
    if (probing.value || checkingPath.value) return
    probing.value = true
    // Emptying this set makes every row show WAITING until its own probe marks it done.
    probeDone.value = emptySet()
    try {
        // `coroutineScope` only returns once every coroutine started inside it has ended. This
        // keeps `probing` true until the last router has answered or failed.
        coroutineScope { probeEachRouter(routers, found, probeDone, reach, probing, soundOn, fleet, conflict, fps, live) }
    } finally {
        probing.value = false
    }
}

/** Entrée de la flotte qui possède le routeur connecté (même empreinte), ou null. */
internal fun accountOwner(engine: SetupEngine, list: List<FleetRouter>): FleetRouter? {
    // An unknown or missing fingerprint returns null without reading any stored fingerprint.
    val fp = engine.fingerprint?.takeIf { it.known } ?: return null
    // The first entry in list order wins. Entries with no stored fingerprint are skipped.
    return list.firstOrNull { r -> FingerprintStore.get(r.id)?.let { RouterIdentityKit.same(it, fp) } == true }
}

/** Rattache la session au routeur [owner] de la flotte et retient son adresse LAN. */
internal fun adoptOwner(
    engine: SetupEngine,
    scope: CoroutineScope,
    activeFleet: MutableState<FleetRouter?>,
    linkMatch: MutableState<RouterIdentityKit.Match?>,
    lanHost: String,
    owner: FleetRouter,
) {
    // The match is always recorded as SERIAL, whatever field made the fingerprints equal.
    setActiveFleet(activeFleet, owner)
    setLinkMatch(linkMatch, RouterIdentityKit.Match.SERIAL)
    engine.setFleetId(owner.id)
    // The LAN address is stored on the IO dispatcher in a separate coroutine that is not awaited.
    // The function returns before the address is written.
    scope.launch(Dispatchers.IO) { RememberLanAction(owner.id, lanHost).invoke() }
}

/** Ouvre un routeur de la flotte : sur le LAN s'il y répond, sinon par le cloud. */
internal fun openFleet(
    scope: CoroutineScope,
    connectingId: MutableState<String?>,
    launcherError: MutableState<Pair<String, String>?>,
    connectProgress: MutableState<String?>,
    account: CloudAccount,
    fleet: FleetService,
    engine: SetupEngine,
    activeFleet: MutableState<FleetRouter?>,
    linkMatch: MutableState<RouterIdentityKit.Match?>,
    audit: MutableState<RouterAutoSetup.Audit?>,
    opts: MutableState<RouterAutoSetup.Options?>,
    bridgePorts: MutableState<Set<String>>,
    modeRequested: MutableState<String?>,
    connected: MutableState<Boolean>,
    tab: MutableState<Int>,
    page: MutableState<Page>,
    steps: MutableState<List<RouterAutoSetup.Step>>,
    finished: MutableState<Boolean>,
    pcPort: MutableState<String?>,
    pcIp: MutableState<String>,
    connectJob: MutableState<Job?>,
    request: OpenRequest,
) {
    val r = request.router
    // Any earlier connection job is cancelled, so only the latest request goes on. Its
    // `CancellationException` is rethrown below instead of being reported as an error.
    connectJob.value?.cancel()
    connectingId.value = r.id; launcherError.value = null
    connectJob.value = scope.launch {
        try {
            // The LAN is used only when the probe marked the router local and gave a non-blank
            // address. Otherwise the cloud config from `remoteConfig` is used.
            val lan = request.reach?.takeIf { it.local }?.lanHost?.ifBlank { null }
            val cfg = if (lan != null) RouterConfig("fleet-${r.id}", r.label, lan, 8728, request.user.trim(), request.pass)
            else r.remoteConfig(request.user.trim(), request.pass)
            // `error` throws `IllegalStateException`. The catch below turns it into this router's
            // launcher error, with this message.
            if (cfg.apiHost.isBlank() || cfg.apiPort !in 1..65535) error("« ${r.label} » n'a ni adresse locale joignable ni accès distant installé.")
            connectProgress.value = if (lan != null) "Connexion à « ${r.label} » sur le réseau local ($lan)…"
            else "Connexion à « ${r.label} » à distance (${cfg.apiHost}:${cfg.apiPort})…"
            engine.openSession(cfg)
            // `remote` is kept only for a connection made through the cloud; a local one clears
            // it.
            engine.remote = if (lan == null) r else null; engine.setFleetId(r.id)
            engine.checkRemoteLogin(r, request.user)
            engine.bindScope(cfg.apiHost)
            connectProgress.value = "Analyse complète du routeur…"
            val a = engine.analyseRemoteRouter()
            // Credentials and the LAN address are saved only when asked for. They are saved only
            // after the session opened and the analysis succeeded, so a failed login stores
            // nothing.
            if (request.remember) withContext(Dispatchers.IO) {
                fleet.saveCredentials(r, VpsCredentials(request.user.trim(), request.pass))
                lan?.let { RememberLanAction(r.id, it).invoke() }
            }
            // The setup state of any router opened before is reset, so audits, options or steps do
            // not carry over to this one.
            audit.value = a; opts.value = null; bridgePorts.value = emptySet(); modeRequested.value = null
            steps.value = emptyList(); finished.value = false; pcPort.value = null; pcIp.value = ""
            setActiveFleet(activeFleet, r); setLinkMatch(linkMatch, null)
            page.value = Page.DIAG; tab.value = request.thenTab
            connected.value = true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // On any other failure, the session is dropped and the engine's config, remote router
            // and fleet id are cleared. The message, or else the exception class name, is shown
            // under this router's row.
            runCatching { engine.client.disconnect() }
            engine.config = null; engine.remote = null; engine.setFleetId(null)
            launcherError.value = r.id to (e.message ?: e.javaClass.simpleName)
        } finally {
            // The busy marker and the progress text are cleared on success, failure and
            // cancellation alike.
            connectingId.value = null; connectProgress.value = null
        }
    }
}
