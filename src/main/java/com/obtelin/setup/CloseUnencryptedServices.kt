/*
 * Switches off each service flagged risky and not yet disabled, one setService call at a time,
 * discarding their results and returning a fixed string.
 */
package com.obtelin.setup

import androidx.compose.runtime.MutableState

internal suspend fun closeUnencryptedServices(
    engine: SetupEngine,
    servicesState: MutableState<List<RouterService>>,
): String {
    val toClose = servicesState.value.filter { it.risky && !it.disabled }
    for (s in toClose) {
        engine.setService(s, false)
    }
    return "services non chiffrés fermés"
}
