/*
 * Applies a correction to the router's API access policy, then retries the connection with the
 * same credentials. The fix uses the current host, user and password values and the given login
 * diagnosis. On success, the fixing flag is cleared and connectTo receives every shared screen
 * state so the normal connection flow takes over. On failure, the flag is cleared and the
 * exception message becomes the connection error shown to the user.
 */
package com.obtelin.setup

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.setup.RouterAutoSetup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Corrige la politique d'accès à l'API puis relance la connexion
internal suspend fun fixApiPolicyAndConnect(
    engine: SetupEngine,
    diagnosis: LoginDiagnosis,
    host: MutableState<String>,
    user: MutableState<String>,
    pass: MutableState<String>,
    fixing: MutableState<Boolean>,
    scope: CoroutineScope,
    connecting: MutableState<Boolean>,
    connectError: MutableState<String?>,
    apiClosed: MutableState<ApiClosedException?>,
    captive: MutableState<HotspotCaptiveException?>,
    loginIssue: MutableState<LoginDiagnosis?>,
    connectProgress: MutableState<String?>,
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
    rememberPass: MutableState<Boolean>,
    recent: MutableState<List<RecentRouters.Entry>>,
    found: MutableState<List<FoundRouter>>,
    captiveRetry: MutableState<Int>,
    connectJob: MutableState<Job?>,
) {
    // runCatching turns any exception thrown by fixApiPolicy into a failure result, so an error
    // from the policy fix never escapes this function and always ends in the onFailure branch.
    runCatching { engine.fixApiPolicy(host.value, user.value, pass.value, diagnosis) }
        .onSuccess {
            // The fixing flag is lowered before connectTo is called, so it is already false
            // whatever the connection attempt then does.
            fixing.value = false
            // The host is passed twice, as the state holder and as its current value. The port
            // argument is always 8728 here, user and password are the same values just used for
            // the fix, and the final argument is null.
            connectTo(
                scope, connecting, connectError, apiClosed, captive, loginIssue, connectProgress,
                engine, account, activeFleet, linkMatch, linkAfterConnect, audit, opts,
                bridgePorts, modeRequested, connected, tab, page, steps, finished, pcPort,
                pcIp, resetNotice, firstLogin, fleet, linkDialog, rememberPass, recent, found,
                captiveRetry, connectJob,
                host, host.value, 8728, user.value, pass.value, null,
            )
        }
        .onFailure { fixing.value = false; connectError.value = it.message }
}
