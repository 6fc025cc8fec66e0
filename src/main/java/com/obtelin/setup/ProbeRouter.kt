/*
 * Probes one fleet router while holding a permit from the shared semaphore, so the gate caps how
 * many probes run at once. Reachability runs first, then a credentialed live fetch over the
 * reached path, then an identity check of the fingerprint that fetch returned. Results go into
 * Compose state maps keyed by router id. Each stage returns early when it yields nothing.
 */
package com.obtelin.setup

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.platform.JpSound
import com.obtelin.ticket.platform.SoundFx
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

// ============================================================================
// FLEET SCREEN — probes one router under the gate: reachability first, then
// one credentialed live fetch over the reached path, then an identity check
// of the fingerprint that fetch reported.
// ============================================================================

suspend fun probeRouter(
    scope: CoroutineScope,
    gate: Semaphore,
    router: FleetRouter,
    list: List<FleetRouter>,
    found: List<FoundRouter>,
    probeDone: MutableState<Set<String>>,
    reach: MutableState<Map<String, Reach>>,
    probing: MutableState<Boolean>,
    soundOn: MutableState<Boolean>,
    fleet: FleetService,
    conflict: MutableState<Map<String, String>>,
    fps: MutableState<Map<String, RouterFingerprint>>,
    live: MutableState<Map<String, LiveInfo>>
): Unit = gate.withPermit {
    // Fleet ids bound the fingerprint owner lookup and the fingerprint snapshot taken at the end.
    val ids = list.map { it.id }

        // Stage 1 · REACHABILITY over the LAN host chosen for this router.
        // A failed probe only marks the router as done.
        val r = runCatching { FleetProbe.reach(router, FleetProbe.lanFor(router, found, list)) }.getOrNull()
        // The router is marked done before the result is checked, so a probe that throws still
        // counts as finished.
        probeDone.value = probeDone.value + router.id
        if (r == null) return@withPermit
        reach.value = reach.value + (router.id to r)
        if (probing.value && r.online && soundOn.value) SoundFx.play(JpSound.RadarPing)
        // An offline router loses any earlier live entry, so stale data is not shown.
        if (!r.online) { live.value = live.value - router.id; return@withPermit }

        // One live fetch over the reached path. No credentials means no call
        // at all. Its fingerprint doubles as that router's identity below.
        val cred = runCatching { fleet.credentials(router) }.getOrNull()
        // The fifth argument is true when the reached path is local or when no fingerprint is
        // stored for this router yet.
        var info = cred?.let {
            FleetProbe.live(router, r, it.first, it.second, r.local || FingerprintStore.get(router.id) == null)
        }

        // Identity check on the same link the fetch used.
        val fp = info?.fp
        if (fp != null && cred != null) {
            when {
                // Not fetched over the local link: take the fingerprint as is.
                !info!!.viaLocal -> {
                    FingerprintStore.put(router.id, fp)
                    conflict.value = conflict.value - router.id
                }
                else -> {
                    val expected = FingerprintStore.get(router.id)
                    // The owner lookup runs across the fleet ids, with this router's own id passed
                    // along.
                    val owner = FingerprintStore.ownerOf(fp, ids, router.id)
                    when (val check = RouterIdentityKit.check(fp, expected, owner)) {
                        RouterIdentityKit.Check.OTHER -> {
                            val ownerR = owner?.let { oid -> list.firstOrNull { it.id == oid } }
                            conflict.value = conflict.value +
                                (router.id to RouterIdentityKit.mismatchMessage(router, expected, r.lanHost, fp, ownerR))
                            // This LAN host answered for another router: mark it
                            // wrong, and drop it if it is the stored one.
                            FleetProbe.wrongLan[router.id] = r.lanHost
                            // The stored LAN host is cleared only when it equals the host that
                            // answered, so a different stored host is kept.
                            if (FleetStore.lanHost(router.id) == r.lanHost) {
                                withContext(Dispatchers.IO) { FleetStore.forgetLan(router.id) }
                            }
                            // Forget the local path and retry the fetch remotely.
                            val healed = r.copy(local = false, localMs = -1, lanHost = "")
                            reach.value = reach.value + (router.id to healed)
                            // With no remote path, info becomes null, and the final step removes
                            // this router's live entry.
                            info = if (healed.remote) {
                                FleetProbe.live(router, healed, cred.first, cred.second, true, true)
                            } else {
                                null
                            }
                            info?.fp?.let { FingerprintStore.put(router.id, it) }
                        }
                        else -> {
                            // Not another router: clear any stale flag and
                            // learn the fingerprint where that is allowed.
                            conflict.value = conflict.value - router.id
                            if (RouterIdentityKit.mayLearnLocally(router, fp, check))
                                FingerprintStore.put(router.id, fp)
                        }
                    }
                }
            }
            // The fingerprint snapshot is refreshed only when a fingerprint and credentials were
            // both present.
            fps.value = FingerprintStore.all(ids)
        }
        // A null info, from no credentials or a failed retry, removes the live entry rather than
        // leaving an old one.
        live.value = if (info != null) live.value + (router.id to info) else live.value - router.id
}
