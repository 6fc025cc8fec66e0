/*
 * Starts one probe coroutine per router as children of the caller's scope, so this function
 * returns at once while the probes keep running and write into the shared state holders.
 */
package com.obtelin.setup

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

/**
 * Launches one [probeRouter] coroutine per router; a shared [Semaphore] of 8
 * limits how many probes run at once.
 */
internal fun CoroutineScope.probeEachRouter(
    list: List<FleetRouter>,
    found: List<FoundRouter>,
    probeDone: MutableState<Set<String>>,
    reach: MutableState<Map<String, Reach>>,
    probing: MutableState<Boolean>,
    soundOn: MutableState<Boolean>,
    fleet: FleetService,
    conflict: MutableState<Map<String, String>>,
    fps: MutableState<Map<String, RouterFingerprint>>,
    live: MutableState<Map<String, LiveInfo>>,
) {
    // Up to 8 probes in flight.
    val gate = Semaphore(permits = 8)
    // The semaphore is made anew on each call, so two calls that overlap can run up to 16 probes
    // between them.
    for (r in list) launch {
        // probeRouter gets the gate, so each coroutine waits for a permit after it has been launched;
        // an empty list launches nothing.
        probeRouter(this, gate, r, list, found, probeDone, reach, probing, soundOn, fleet, conflict, fps, live)
    }
}
