/*
 * Reads the router's first-login state through the engine and writes it into firstLogin only when
 * every condition passes; it never clears an existing value.
 */
package com.obtelin.setup

import androidx.compose.runtime.MutableState

/** Sonde du drapeau « premier login » : affiche la modale sauf si elle a déjà été écartée
 *  pour ce routeur ou si une liaison est demandée. */
internal suspend fun firstLoginCheck(
    engine: SetupEngine,
    host: String,
    wantLink: Boolean,
    firstLogin: MutableState<FirstLogin?>,
) {
    // Any failure while reading the state becomes null, which skips the modal without an error.
    val fl = runCatching { engine.firstLoginState() }.getOrNull()
    // Clé : numéro de série du routeur s’il est connu, sinon l’hôte.
    val serial = engine.fingerprint?.serial
        ?.takeIf { engine.fingerprint?.hasSerial == true }
    val key = serial ?: host
    if (fl?.show == true && !FirstLoginStore.dismissed(key) && !wantLink) {
        firstLogin.value = fl
    }
}
