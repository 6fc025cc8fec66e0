/*
 * Shows the network map in its own desktop window, using the colour scheme passed in. It reads the
 * current values of the shared MutableState holders and hands them to CartographyView. Actions
 * from the map write back into those same holders through NetworkLivePanelScopeAction and
 * networkLivePanelAct. The window is closed only by setting fullMapState to false, either from its
 * own close request or from the view's onClose.
 */
package com.obtelin.setup

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Window
import kotlinx.coroutines.CoroutineScope

/** Fenêtre « Carte complète » : la carte du réseau (CartographyView) dans une fenêtre à part.
 *  Fermer la fenêtre remet fullMap à false. */
@Composable
internal fun NetworkLivePanelWindow(
    scheme: ColorScheme,
    cur: TopoLive,
    portRates: Map<String, Pair<Long, Long>>,
    engine: SetupEngine,
    scope: CoroutineScope,
    fleet: FleetService,
    identityState: MutableState<String>,
    boardState: MutableState<String>,
    devicesState: MutableState<List<LanDevice>>,
    pingsState: MutableState<Map<String, Int>>,
    portPassState: MutableState<List<String>>,
    busyState: MutableState<Boolean>,
    msgState: MutableState<Pair<String, Boolean>>,
    liveState: MutableState<TopoLive>,
    prevState: MutableState<TopoLive>,
    fullMapState: MutableState<Boolean>,
) {
    // onCloseRequest does not close the window by itself; it only clears fullMapState, and the
    // window stays until the caller stops composing it.
    Window(
        onCloseRequest = { fullMapState.value = false },
    ) {
        // Applies the given scheme so the map uses the same colours as the caller.
        MaterialTheme(colorScheme = scheme) {
            Surface(modifier = Modifier.fillMaxSize(), color = C.Navy) {
                // isOnline is rebuilt only when cur changes, because OnlineFilter keeps that
                // snapshot, while pings are read from pingsState on each call. onAct and
                // onInterface are remembered by scope, engine and fleet, and they hold the state
                // holders rather than their values, so they keep seeing current data. The
                // "Interface web" label goes to networkLivePanelAct together with the web action.
                CartographyView(
                    identity = identityState.value,
                    board = boardState.value,
                    devices = devicesState.value,
                    cur = cur,
                    portRates = portRates,
                    pings = pingsState.value,
                    portPass = portPassState.value,
                    busy = busyState.value,
                    isOnline = remember(cur) { OnlineFilter(cur, pingsState) },
                    engine = engine,
                    onAct = remember(scope, engine) {                               NetworkLivePanelScopeAction(scope, busyState, msgState, engine,                             devicesState, portPassState, liveState, prevState) },
                    onInterface = remember(scope, engine, fleet) { { d: LanDevice, mode: WebPath -> networkLivePanelAct(scope, busyState, msgState, engine,                                  devicesState, portPassState, liveState, prevState, "Interface web") {                                                  networkLivePanelWebAction(engine, fleet, d, mode) } } },
                    onClose = remember { { fullMapState.value = false } },
                )
            }
        }
    }
}
