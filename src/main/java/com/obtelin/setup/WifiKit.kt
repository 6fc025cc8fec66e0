/*
 * Stateless helpers that turn RouterOS wireless registration fields into numbers and readable
 * French labels: signal strength, byte counters, link rates and sizes. TABLES holds the
 * registration-table paths, one for each wireless menu.
 */
package com.obtelin.setup

import androidx.compose.ui.graphics.Color

object WifiKit {
    val TABLES = listOf(
        "/interface/wireless/registration-table",
        "/interface/wifi/registration-table",
        "/interface/wifiwave2/registration-table",
        "/caps-man/registration-table",
    )

    /** Force du signal depuis un champ RouterOS ("-52dBm@6Mbps" → -52). */
    fun signal(raw: String?): Int? {
        if (raw == null) return null
        // Takes the first integer in the text, so "-52dBm@6Mbps" gives -52.
        val n = Regex("-?\\d+").find(raw)?.value?.toIntOrNull() ?: return null
        // Zero or positive readings are rejected as null.
        return if (n < 0) n else null
    }

    /**
     * Sums comma-separated counters: "100,200" gives 300, parts that are not numbers count as 0,
     * and null gives 0.
     */
    fun bytes(raw: String?) = (raw ?: "").split(',').sumOf { it.trim().toLongOrNull() ?: 0L }

    /** Verdict de qualité du signal + couleur. */
    fun quality(s: Int?): Pair<String, Color> = when {
        s == null -> "inconnu" to C.Muted
        // Thresholds are inclusive: -60 is "excellent", -61 is "bon".
        s >= -60 -> "excellent" to C.Success
        s >= -70 -> "bon" to C.Cyan
        s >= -80 -> "faible" to C.Amber
        else -> "mauvais" to C.Error
    }

    /** "144Mbps" / "866.7Mbps" → "144 Mb/s" (lisible). */
    fun rate(raw: String): String =
        Regex("([\\d.]+)\\s*([GMK]?)bps", RegexOption.IGNORE_CASE).find(raw)
            ?.let { "${it.groupValues[1]} ${it.groupValues[2].uppercase()}b/s" }
            ?: raw.ifBlank { "—" }

    /** Débit en Mb/s. */
    fun rateMbps(raw: String): Float {
        val m = Regex("([\\d.]+)\\s*([GMK]?)bps", RegexOption.IGNORE_CASE).find(raw) ?: return 0f
        val v = m.groupValues[1].toFloatOrNull() ?: 0f
        // With no prefix the value is plain bps, so "6000000bps" gives 6.0. "M" falls to the else
        // branch unchanged.
        return when (m.groupValues[2].uppercase()) { "G" -> v * 1000; "K" -> v / 1000; "" -> v / 1e6f; else -> v }
    }

    fun human(b: Long): String = when {
        b >= 1_073_741_824L -> "%.2f Go".format(b / 1_073_741_824.0)
        b >= 1_048_576L -> "%.1f Mo".format(b / 1_048_576.0)
        // Integer division truncates: 1536 gives "1 Ko".
        b >= 1024L -> "${b / 1024} Ko"
        b > 0 -> "$b o"
        else -> "—"
    }
}
