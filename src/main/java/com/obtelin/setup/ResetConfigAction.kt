/*
 * Runs a configuration reset and routes the outcome: a result goes to the caller's callback, and a
 * failure goes into shared UI state.
 */
package com.obtelin.setup

import androidx.compose.runtime.MutableState

internal suspend fun resetConfigAction(
    engine: SetupEngine,
    defaults: Boolean,
    keepUsers: Boolean,
    onReset: (String, Boolean) -> Unit,
    msg: MutableState<Pair<String, Boolean>>,
    busy: MutableState<Boolean>,
) {
    // A thrown exception without a message shows "échec", flagged false, and clears busy; on
    // success busy is left unchanged here.
    runCatching { engine.resetConfiguration(defaults, keepUsers) }
        .onSuccess { onReset(it, defaults) }
        .onFailure { msg.value = (it.message ?: "échec") to false; busy.value = false }
}
