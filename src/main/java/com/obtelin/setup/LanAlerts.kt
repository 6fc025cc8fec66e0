/*
 * Stores, in a user preferences node, a comma-joined set of silenced router keys and a sound flag,
 * and flags discovered routers that still look unconfigured; ignore reads, extends and rewrites
 * the set.
 */
package com.obtelin.setup

import com.obtelin.ticket.platform.SoundFx
import java.util.prefs.Preferences

/**
 * Alertas de routers MikroTik *de fábrica* en la LAN e "ignorar".
 *
 * Persistido por MAC (fallback IP) vía java.util.prefs.
 */
object LanAlerts {
    private val node: Preferences by lazy { Preferences.userRoot().node("com/obtelin/setup/lanalerts") }

    /** Clave estable del equipo: MAC si hay; si no, IP. */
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

    /** Silencia las alertas de este equipo (por su [key]). */
    fun ignore(f: FoundRouter): Result<Unit> = runCatching {
        // Set union makes ignoring the same key twice harmless.
        node.put("ignored", (ignored() + key(f)).joinToString(","))
        node.flush()
    }

    /** Toggle en vivo: también activa o desactiva [SoundFx]. */
    var soundOn: Boolean
        get() = node.getBoolean("sound", true)
        set(v) {
            runCatching { node.putBoolean("sound", v); node.flush() }
            // Runs even when saving failed, so the live toggle still applies.
            SoundFx.setEnabled(v)
        }

    /** Quita el silencio de todos los equipos. */
    fun unignoreAll(): Result<Unit> = runCatching {
        node.remove("ignored")
        node.flush()
    }

    /**
     * ¿Es un router que conviene provisionar? Sí si NO tiene identidad o su
     * identity es el default de MikroTik.
     */
    fun looksFactory(f: FoundRouter): Boolean {
        val id = f.identity
        return id.isBlank() || id.equals("MikroTik", ignoreCase = true)
    }
}
