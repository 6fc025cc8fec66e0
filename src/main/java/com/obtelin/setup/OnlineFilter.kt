/*
 * Wraps networkLivePanelOnline as a (LanDevice) -> Boolean, keeping one TopoLive snapshot while
 * reading pings from pingsState on every call.
 */
package com.obtelin.setup

import androidx.compose.runtime.MutableState

/** Test « en ligne » d'un appareil sur la carte. */
internal class OnlineFilter(
    private val cur: TopoLive,
    private val pingsState: MutableState<Map<String, Int>>,
) : (LanDevice) -> Boolean {
    override fun invoke(d: LanDevice): Boolean = networkLivePanelOnline(cur, pingsState, d)
}
