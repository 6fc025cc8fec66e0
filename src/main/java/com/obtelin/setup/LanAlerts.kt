/*
 * Stores, in a user preferences node, a comma-joined set of silenced router keys and a sound flag,
 * and flags discovered routers that still look unconfigured; ignore reads, extends and rewrites
 * the set.
 */
package com.obtelin.setup

import com.obtelin.ticket.platform.SoundFx
import java.util.prefs.Preferences

/**
 * Alertes de routeurs MikroTik *d'usine* sur le LAN et « ignorer ».
 *
 * Persisté par MAC (repli sur l'IP) via java.util.prefs.
 */
object LanAlerts {
    private val node: Preferences by lazy { Preferences.userRoot().node("com/obtelin/setup/lanalerts") }

    /** Clé stable de l'équipement : la MAC s'il y en a une ; sinon, l'IP. */
    fun key(f: FoundRouter): String {
        val mac = LanKit.normMac(f.mac)
        // A blank normalised MAC falls back to the IP.
        return mac.ifBlank { f.ip }
    }

    /**
     * An absent entry splits into one blank piece, which the filter drops, giving an empty set.
     */
    fun ignored(): Set<String> =
        node.get("ignored", "").split(',').filter { it.isNotBlank() }.toSet()

    /** Fait taire les alertes de cet équipement (par sa [key]). */
    fun ignore(f: FoundRouter): Result<Unit> = runCatching {
        // Set union makes ignoring the same key twice harmless.
        node.put("ignored", (ignored() + key(f)).joinToString(","))
        node.flush()
    }

    /** Bascule en direct : active ou désactive aussi [SoundFx]. */
    var soundOn: Boolean
        get() = node.getBoolean("sound", true)
        set(v) {
            runCatching { node.putBoolean("sound", v); node.flush() }
            // Runs even when saving failed, so the live toggle still applies.
            SoundFx.setEnabled(v)
        }

    /** Rétablit les alertes de tous les équipements. */
    fun unignoreAll(): Result<Unit> = runCatching {
        node.remove("ignored")
        node.flush()
    }

    /**
     * Est-ce un routeur qu'il convient de provisionner ? Oui s'il n'a PAS d'identité ou si son
     * identity est celle par défaut de MikroTik.
     */
    fun looksFactory(f: FoundRouter): Boolean {
        val id = f.identity
        return id.isBlank() || id.equals("MikroTik", ignoreCase = true)
    }
}
