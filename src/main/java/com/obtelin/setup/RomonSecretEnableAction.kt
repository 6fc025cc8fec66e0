/*
 * Always enables RoMON with the stored secret and returns setRomon's message.
 */
package com.obtelin.setup

import androidx.compose.runtime.MutableState

internal suspend fun romonSecretEnableAction(engine: SetupEngine, romonSecret: MutableState<String>): String {
    // Unlike romonSecretAction, a blank secret is passed through unchanged rather than as null.
    val secret = romonSecret.value
    return engine.setRomon(true, secret)
}
