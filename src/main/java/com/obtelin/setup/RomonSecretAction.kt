/*
 * Switches RoMON on or off using the secret held in UI state and returns setRomon's message.
 */
package com.obtelin.setup

import androidx.compose.runtime.MutableState

internal suspend fun romonSecretAction(
    engine: SetupEngine,
    on: Boolean,
    romonSecret: MutableState<String>,
): String {
    // A blank or whitespace-only secret is sent as null, not as an empty string.
    val secret = romonSecret.value.ifBlank { null }
    return engine.setRomon(on, secret)
}
