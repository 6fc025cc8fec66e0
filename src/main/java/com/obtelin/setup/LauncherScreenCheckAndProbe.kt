/*
 * Chains two launcher actions over shared Compose state: checkPath, then probeAll, which gets the
 * same path and checkingPath holders plus every result map it may fill.
 */
package com.obtelin.setup

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Checks the path to the cloud, then probes every router with auth detection on.
 * The router list is read again after the path check, so the probe sees any
 * change the check made.
 */
internal suspend fun CoroutineScope.launcherScreenCheckAndProbe(
    routers: MutableState<List<FleetRouter>>,
    checkingPath: MutableState<Boolean>,
    account: CloudAccount,
    path: MutableState<PathReport?>,
    probing: MutableState<Boolean>,
    probeDone: MutableState<Set<String>>,
    found: List<FoundRouter>,
    reach: MutableState<Map<String, Reach>>,
    soundOn: MutableState<Boolean>,
    fleet: FleetService,
    conflict: MutableState<Map<String, String>>,
    fps: MutableState<Map<String, RouterFingerprint>>,
    live: MutableState<Map<String, LiveInfo>>,
) {
    // Must come first, because probeAll is not called until checkPath returns.
    checkPath(checkingPath, account, path, routers.value)
    // Passing a router list copied before checkPath here would probe a stale list if the path
    // check replaced it.
    probeAll(
        probing, probeDone, found, reach, soundOn, fleet, conflict, fps, live,
        checkingPath, account, path, routers.value,
        detectAuth = true,
    )
}
