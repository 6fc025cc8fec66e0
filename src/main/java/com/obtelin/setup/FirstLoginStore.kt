/*
 * Stores per-key dismissal flags in a JVM user preferences node that is opened lazily on first
 * use.
 */
package com.obtelin.setup

import java.util.prefs.Preferences

/**
 * Mémorise, par clé (tronquée à 80 caractères), que le contrôle de première configuration a été
 * ignoré. Stocké dans les préférences JVM ; une clé vide n'est jamais enregistrée.
 */
object FirstLoginStore {
    private val node by lazy {
        Preferences.userRoot().node("com/obtelin/setup/firstlogin")
    }

    /**
     * Keys are cut to 80 characters, the Preferences maximum key length, so long keys with the
     * same prefix share one flag.
     */
    fun dismissed(key: String): Boolean = key.isNotBlank() && node.getBoolean(key.take(80), false)

    fun dismiss(key: String): Result<Unit> = runCatching {
        if (key.isNotBlank()) {
            node.putBoolean(key.take(80), true)
            node.flush()
        }
    }
}
