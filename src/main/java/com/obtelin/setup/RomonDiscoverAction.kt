/*
 * Discovers RoMON neighbours, publishes them to UI state and returns a count summary.
 */
package com.obtelin.setup

import androidx.compose.runtime.MutableState

internal suspend fun romonDiscoverAction(
    engine: SetupEngine,
    romonPeers: MutableState<List<RomonNeighbor>>,
): String {
    val peers = engine.romonDiscover()
    // Replaces the previous list, so an empty result clears it; three peers give "3
    // équipement(s)…".
    romonPeers.value = peers
    return "${peers.size} équipement(s) MikroTik joignable(s) par RoMON"
}
