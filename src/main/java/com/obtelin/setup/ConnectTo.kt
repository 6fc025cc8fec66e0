/*
 * The launcher's connect action: connects the engine to target:port in the background, shows its
 * progress lines, turns each actionable failure into the state its block reads (API closed,
 * captive hotspot, refused login, other errors), and on success opens the wizard on DIAG, keeps
 * the router in the recents, checks the first-login warnings and adopts or offers to link its fleet
 * entry.
 */
package com.obtelin.setup

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.setup.RouterAutoSetup
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal fun connectTo(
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
    rememberPass: MutableState<Boolean>,
    recent: MutableState<List<RecentRouters.Entry>>,
    found: MutableState<List<FoundRouter>>,
    captiveRetry: MutableState<Int>,
    connectJob: MutableState<Job?>,
    host: MutableState<String>,
    target: String,
    port: Int,
    user: String,
    password: String,
    /** Onglet à ouvrir une fois connecté (l'assistant sinon). */
    thenTab: Int? = null,
) {
    connectJob.value?.cancel()
    connecting.value = true
    connectError.value = null; apiClosed.value = null; loginIssue.value = null; firstLogin.value = null
    connectJob.value = scope.launch {
        try {
            val routerAudit = engine.connectToRouter(target, port, user, password) { connectProgress.value = it }
            captive.value = null; captiveRetry.value = 0
            host.value = target
            audit.value = routerAudit; opts.value = null; bridgePorts.value = emptySet(); modeRequested.value = null
            steps.value = emptyList(); finished.value = false; resetNotice.value = null
            activeFleet.value = null; linkMatch.value = null
            page.value = Page.DIAG; tab.value = thenTab ?: 1
            connected.value = true
            RememberRouterTask(target, port, user, password, routerAudit, engine, rememberPass.value, recent).run()
            firstLoginCheck(engine, target, linkAfterConnect.value, firstLogin)
            ConnectFlow(fleet, account, engine, target, linkAfterConnect.value, connected, scope, activeFleet, linkMatch, linkDialog).run()
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiClosedException) {
            apiClosed.value = e
        } catch (e: HotspotCaptiveException) {
            // The launcher retries while the captive block stays up.
            captive.value = e; captiveRetry.value += 1
        } catch (e: LoginRefusedException) {
            loginIssue.value = e.diagnosis
        } catch (e: Throwable) {
            connectError.value = e.message ?: e.javaClass.simpleName
        } finally {
            connecting.value = false; connectProgress.value = null
        }
    }
}
