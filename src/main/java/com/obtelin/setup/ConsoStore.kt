/*
 * Keeps consumption history as one text file per key under the desktop data directory, and the
 * global quota and reset-day settings in the "conso" preferences node. load and save both go
 * through file(), which creates the folder and builds the file name from the key, while
 * Consumption does the text encoding.
 */
package com.obtelin.setup

import com.obtelin.ticket.data.conso.ConsoHistory
import com.obtelin.ticket.data.conso.ConsoSettings
import com.obtelin.ticket.data.conso.Consumption
import com.obtelin.ticket.platform.desktopDataDir
import java.io.File

/**
 * Persistance de l'historique de consommation, un fichier par clé : `<desktopDataDir>/conso/<clé>.txt`.
 * Et des réglages (quota Go, jour de reset).
 */
object ConsoStore {

    /**
     * A blank key becomes "routeur" before cleaning, so a blank key and "routeur" share one file;
     * mkdirs runs on every call.
     */
    private fun file(key: String) =
        File(desktopDataDir(), "conso").apply { mkdirs() }
            .let { File(it, "${RouterScope.clean(key.ifBlank { "routeur" })}.txt") }

    /** Historique d'une clé (vide si aucun ou illisible). */
    fun load(key: String): ConsoHistory = runCatching {
        // A missing file gives decode null, and any read or decode exception falls back to an
        // empty history.
        Consumption.decode(file(key).takeIf { it.exists() }?.readText())
    }.getOrDefault(ConsoHistory())

    fun save(key: String, h: ConsoHistory): Result<Unit> =
        runCatching { file(key).writeText(Consumption.encode(h)) }

    /** Réglages globaux (quota + jour de reset). */
    fun settings(): ConsoSettings {
        val p = RouterScope.prefs("conso")
        // The quota is stored as text so that an empty string means no quota, and cycleDay
        // defaults to 1.
        val q = p.get("quotaGb", "")
        return ConsoSettings(
            quotaGb = q.toDoubleOrNull(),     // null si vide
            cycleDay = p.getInt("cycleDay", 1),
        )
    }

    fun saveSettings(s: ConsoSettings): Result<Unit> = runCatching {
        val p = RouterScope.prefs("conso")
        p.put("quotaGb", s.quotaGb?.toString() ?: "")
        p.putInt("cycleDay", s.cycleDay)
        p.flush()
    }
}
