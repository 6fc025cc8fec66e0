/*
 * Packages openFleet as a function value that takes only an OpenRequest. It holds the coroutine
 * scope, account, fleet and setup services, and the screen state holders that openFleet needs.
 * Because it implements (OpenRequest) -> Unit, it can be passed wherever such a lambda is
 * expected, and callers supply only the request.
 */
package com.obtelin.setup

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.setup.RouterAutoSetup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Référence vers openFleet, avec l'état capturé.
class OpenFleetAction(
    private val scope: CoroutineScope,
    private val connectingId: MutableState<String?>,
    private val launcherError: MutableState<Pair<String, String>?>,
    private val connectProgress: MutableState<String?>,
    private val account: CloudAccount,
    private val fleet: FleetService,
    private val engine: SetupEngine,
    private val activeFleet: MutableState<FleetRouter?>,
    private val linkMatch: MutableState<RouterIdentityKit.Match?>,
    private val audit: MutableState<RouterAutoSetup.Audit?>,
    private val opts: MutableState<RouterAutoSetup.Options?>,
    private val bridgePorts: MutableState<Set<String>>,
    private val modeRequested: MutableState<String?>,
    private val connected: MutableState<Boolean>,
    private val tab: MutableState<Int>,
    private val page: MutableState<Page>,
    private val steps: MutableState<List<RouterAutoSetup.Step>>,
    private val finished: MutableState<Boolean>,
    private val pcPort: MutableState<String?>,
    private val pcIp: MutableState<String>,
    private val connectJob: MutableState<Job?>,
) : (OpenRequest) -> Unit {
    /**
     * Each call forwards the captured fields in openFleet's parameter order, with the request
     * last. The same MutableState holders are reused on every call, so changes made through them
     * are seen by the screen that owns them.
     */
    override fun invoke(request: OpenRequest) = openFleet(
        scope, connectingId, launcherError, connectProgress, account, fleet, engine,
        activeFleet, linkMatch, audit, opts, bridgePorts, modeRequested, connected, tab,
        page, steps, finished, pcPort, pcIp, connectJob, request,
    )
}
