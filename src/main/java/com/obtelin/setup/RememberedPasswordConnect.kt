/*
 * Reconnects to a router from the recent list and prefers its remembered password. If a stored
 * password can be read, it is put into the password field, the remember option is turned on, and
 * the password is passed to connectTo. An entry that has no password connects with an empty one.
 * An entry that should have a password but returns none only sets an error asking the user to type
 * it again. Every state and service is passed to connectTo unchanged, with the target host, port
 * and user taken from the entry.
 */
package com.obtelin.setup

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.setup.RouterAutoSetup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

/**
 * This must run in a coroutine because the password read switches to the IO dispatcher. None of
 * the UI states is written until that read returns.
 */
internal suspend fun rememberedPasswordConnect(
    e: RecentRouters.Entry,
    pass: MutableState<String>,
    rememberPass: MutableState<Boolean>,
    scope: CoroutineScope,
    connecting: MutableState<Boolean>,
    connectError: MutableState<String?>,
    apiClosed: MutableState<ApiClosedException?>,
    captive: MutableState<HotspotCaptiveException?>,
    loginIssue: MutableState<LoginDiagnosis?>,
    connectProgress: MutableState<String?>,
    engine: SetupEngine,
    account: CloudAccount,
    activeFleet: MutableState<FleetRouter?>,
    linkMatch: MutableState<RouterIdentityKit.Match?>,
    linkAfterConnect: MutableState<Boolean>,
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
    resetNotice: MutableState<String?>,
    firstLogin: MutableState<FirstLogin?>,
    fleet: FleetService,
    linkDialog: MutableState<Boolean>,
    recent: MutableState<List<RecentRouters.Entry>>,
    found: MutableState<List<FoundRouter>>,
    captiveRetry: MutableState<Int>,
    connectJob: MutableState<Job?>,
    host: MutableState<String>
) {
    // The stored password is read off the main thread; null means none or unreadable.
    val pw = withContext(Dispatchers.IO) { RecentRouters.password(e) }
    // A non-null stored password takes priority whatever hasPassword says, so the remembered value
    // is always tried first.
    if (pw != null) {
        pass.value = pw
        // The remember option is turned on before connecting, and connectTo receives this same
        // state, so the remembered choice stays on.
        rememberPass.value = true
        connectTo(
            scope = scope,
            connecting = connecting,
            connectError = connectError,
            apiClosed = apiClosed,
            captive = captive,
            loginIssue = loginIssue,
            connectProgress = connectProgress,
            engine = engine,
            account = account,
            activeFleet = activeFleet,
            linkMatch = linkMatch,
            linkAfterConnect = linkAfterConnect,
            audit = audit,
            opts = opts,
            bridgePorts = bridgePorts,
            modeRequested = modeRequested,
            connected = connected,
            tab = tab,
            page = page,
            steps = steps,
            finished = finished,
            pcPort = pcPort,
            pcIp = pcIp,
            resetNotice = resetNotice,
            firstLogin = firstLogin,
            fleet = fleet,
            linkDialog = linkDialog,
            rememberPass = rememberPass,
            recent = recent,
            found = found,
            captiveRetry = captiveRetry,
            connectJob = connectJob,
            host = host,
            target = e.host,
            port = e.port,
            user = e.user,
            password = pw
        )
        // Returning here keeps the code below from clearing the password field that was just
        // filled.
        return
    }
    // The field is cleared before both remaining branches, so no previously typed password stays
    // in it.
    pass.value = ""
    // When hasPassword is false the entry expects no password, so an empty string is sent as a
    // normal login attempt and is not treated as a failure.
    if (!e.hasPassword) {
        connectTo(
            scope = scope,
            connecting = connecting,
            connectError = connectError,
            apiClosed = apiClosed,
            captive = captive,
            loginIssue = loginIssue,
            connectProgress = connectProgress,
            engine = engine,
            account = account,
            activeFleet = activeFleet,
            linkMatch = linkMatch,
            linkAfterConnect = linkAfterConnect,
            audit = audit,
            opts = opts,
            bridgePorts = bridgePorts,
            modeRequested = modeRequested,
            connected = connected,
            tab = tab,
            page = page,
            steps = steps,
            finished = finished,
            pcPort = pcPort,
            pcIp = pcIp,
            resetNotice = resetNotice,
            firstLogin = firstLogin,
            fleet = fleet,
            linkDialog = linkDialog,
            rememberPass = rememberPass,
            recent = recent,
            found = found,
            captiveRetry = captiveRetry,
            connectJob = connectJob,
            host = host,
            target = e.host,
            port = e.port,
            user = e.user,
            password = ""
        )
    } else {
        // No connection is attempted on this path. Apart from the cleared field, only connectError
        // changes, and the user must enter the password again.
        connectError.value = "Mot de passe mémorisé illisible : saisissez-le à nouveau."
    }
}
