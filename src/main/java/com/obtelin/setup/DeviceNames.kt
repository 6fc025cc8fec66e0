/*
 * Keeps user-chosen device nicknames keyed by MAC address in a preferences node: set writes them
 * under an uppercased, dash-separated key, and all reads them back with colons restored.
 */
package com.obtelin.setup

/**
 * Surnoms propres à chaque appareil (MAC → nom choisi par l'utilisateur).
 * Ils sont enregistrés dans les Preferences utilisateur ; la clé est la MAC en majuscules
 * avec ':' → '-'.
 */
object DeviceNames {
    private fun node(): java.util.prefs.Preferences = RouterScope.prefs("noms")

    fun all(): Map<String, String> = runCatching {
        val n = node()
        n.keys().associate { it.replace('-', ':') to n.get(it, "") }
    }.getOrDefault(emptyMap())

    fun set(mac: String, name: String) {
        val k = mac.uppercase().replace(':', '-')
        // A blank name deletes the entry; otherwise at most 60 characters are stored.
        if (name.isBlank()) node().remove(k) else node().put(k, name.take(60))
        runCatching { node().flush() }
    }
}
