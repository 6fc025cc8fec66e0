/*
 * Derives bit rates trimmed by the usage percent and stores the plan in a preferences node; load
 * defaults to zero rates, 92 percent and both flags on.
 */
package com.obtelin.setup

import java.util.prefs.Preferences

/** Forfait de la ligne (Mb/s descendant/montant). Le % d'utilisation réduit les Mb/s
 *  servant au calcul des bits. */
data class LinePlan(
    val downMbps: Double = 0.0,
    val upMbps: Double = 0.0,
    val usePercent: Int = 92,
    val burst: Boolean = true,
    val fair: Boolean = true
) {
    /**
     * For example, 100 Mbps at 92 percent gives 92,000,000, and toLong drops any fraction.
     */
    val downBits get() = (downMbps * 1_000_000 * usePercent / 100).toLong()
    val upBits get() = (upMbps * 1_000_000 * usePercent / 100).toLong()

    companion object {
        private val prefs: Preferences get() = RouterScope.prefs("line")
        fun load() = LinePlan(
            prefs.getDouble("down", 0.0), prefs.getDouble("up", 0.0),
            prefs.getInt("use", 92), prefs.getBoolean("burst", true), prefs.getBoolean("fair", true)
        )
        // A failure in any write or in flush comes back as a failed Result rather than being
        // thrown.
        fun save(l: LinePlan): Result<Unit> = runCatching {
            prefs.putDouble("down", l.downMbps); prefs.putDouble("up", l.upMbps)
            prefs.putInt("use", l.usePercent); prefs.putBoolean("burst", l.burst)
            prefs.putBoolean("fair", l.fair); prefs.flush()
        }
    }
}
