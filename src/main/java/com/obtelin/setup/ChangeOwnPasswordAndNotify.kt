/*
 * Runs changeOwnPassword, posts its result to msg as text plus a success flag, and clears busy
 * afterwards.
 */
package com.obtelin.setup

import androidx.compose.runtime.MutableState

internal suspend fun changeOwnPasswordAndNotify(
    engine: SetupEngine,
    password: String,
    onPasswordChanged: (String) -> Unit,
    msg: MutableState<Pair<String, Boolean>>,
    busy: MutableState<Boolean>,
) {
    // runCatching stops failures from escaping, so busy resets either way; onPasswordChanged gets
    // the new password only on success, and a null error message shows as "échec".
    runCatching { engine.changeOwnPassword(password) }
        .onSuccess {
            msg.value = it to true
            onPasswordChanged(password)
        }
        .onFailure { msg.value = (it.message ?: "échec") to false }
    busy.value = false
}
