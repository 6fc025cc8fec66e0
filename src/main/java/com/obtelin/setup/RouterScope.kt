/*
 * Keeps preferences and local files separate for each router. keyFrom builds the key, and bind
 * stores it in Compose state so the UI can observe it. prefs and dir then resolve paths under that
 * key until clear resets it. When no router is bound, both fall back to the shared "_aucun" node
 * and folder.
 */
package com.obtelin.setup

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.obtelin.ticket.platform.desktopDataDir
import java.io.File
import java.util.prefs.Preferences

/**
 * Portée des préférences PAR ROUTEUR.
 *
 * Chaque routeur a SES préférences et son dossier local, sous une clé stable
 * dérivée du numéro de série RouterOS, à défaut de l'identifiant logiciel,
 * puis de l'identité et du nom d'hôte.
 */
object RouterScope {
    private const val ROOT = "com/obtelin/setup"

    /** Clé du routeur branché ("_aucun" hors ligne). Observable. */
    var key by mutableStateOf("")
        private set

    /** Libellé lisible (nom d'identité) du routeur courant. */
    var label by mutableStateOf("")
        private set

    /**
     * Trace: " RB 4011!" is lowercased to "rb 4011!", the space and "!" become "rb_4011_",
     * trimming underscores gives "rb_4011", and the result is capped at 60 characters.
     */
    fun clean(raw: String) =
        raw.trim().lowercase()
            .replace(Regex("[^a-z0-9._-]"), "_").trim('_').take(60)

    /** Clé stable depuis ce que le routeur expose. */
    fun keyFrom(serial: String?, softwareId: String?, identity: String, host: String): String = when {
        // A serial of "0" counts as absent, so the key falls back to the software ID.
        !serial.isNullOrBlank() && serial != "0" -> "sn-" + clean(serial)
        !softwareId.isNullOrBlank() -> "sw-" + clean(softwareId)
        else -> "h-" + clean((identity.ifBlank { "mikrotik" }) + "@" + host)
    }

    fun bind(key: String, label: String) { this.key = key; this.label = label }
    fun clear() { key = ""; label = "" }

    fun prefs(name: String): Preferences =
        Preferences.userRoot().node("$ROOT/r/${key.ifBlank { "_aucun" }}/$name")

    /** Dossier local dédié au routeur courant. */
    fun dir(): File {
        val f = File(desktopDataDir(), "routeurs/${key.ifBlank { "_aucun" }}")
        f.mkdirs()
        return f
    }

    /** Routeurs déjà mémorisés (vide en cas d'erreur). */
    fun known(): List<String> = runCatching {
        // Each child name under "r" is a key that prefs has used, and it can include "_aucun".
        Preferences.userRoot().node("$ROOT/r").childrenNames().toList()
    }.getOrDefault(emptyList())
}
