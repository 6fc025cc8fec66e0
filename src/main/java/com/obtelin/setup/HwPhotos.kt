/*
 * Turns a board model string into a photo path by normalizing it and testing ordered substring
 * rules, with the first match winning.
 */
package com.obtelin.setup

/**
 * Maps a MikroTik model string to a generic product photo key.
 *
 * Returns the key (e.g. "hw/hap-ac.png") or null for unknown models.
 */
object HwPhotos {
    fun forBoard(board: String?): String? {
        // Lowercases and drops punctuation, so "RB951Ui-2HnD" becomes "rb951ui2hnd" and null
        // becomes empty.
        val k = (board ?: "").lowercase().filter { it.isLetterOrDigit() }
        if (k.isBlank()) return null
        // Order matters: specific codes come before broad ones, so "ccr2116" is caught before the
        // generic "ccr" rule and "crs309" before "crs".
        val key = when {
            k.hasAny("rb941", "haplite") -> "hap-lite"
            k.hasAny("rb951", "rb952", "hapac", "rb962") -> "hap-ac"
            k.hasAny("l009") -> "l009"
            // bare "hap" is not matched
            k.hasAny("l41", "hapax", "c52", "c53") -> "hap-ax"
            k.hasAny("ltap", "lhgr", "sxtr") -> "ltap"
            k.hasAny("knot", "lr8", "lr9") -> "knot"
            k.hasAny("ccr2116", "ccr2216") -> "ccr2116"
            k.hasAny("ccr") -> "ccr"                             // the rest of the CCR range
            // Checked before the plain rb4011 rule, which would otherwise claim the Wi-Fi models.
            k.hasAny("rb4011igs5hac", "rb4011wifi") -> "rb4011-wifi"
            k.hasAny("rb4011", "rb5009", "rb3011") -> "rb4011"
            // e.g. RB1009UiGS-2HaxD-IN normalizes to "rb1009uigs2haxdin".
            k.hasAny("rb1100", "rb1009") -> "rack"
            k.hasAny("netpower", "crs318", "css318") -> "netpower"
            k.hasAny("crs309", "crs317", "crs305", "crs354") -> "crs-rack"
            k.hasAny("crs112", "crs106", "css106", "css610") -> "crs-small"
            k.hasAny("crs", "css") -> "crs"
            k.hasAny("rb750", "rb760", "hex", "e50ug", "rb260") -> "hex"
            // cAP, wAP and wsAP share one photo
            k.hasAny("cap", "wap", "wsap") -> "cap"
            else -> null
        }
        // A null key passes through, so unknown models yield null.
        return key?.let { "hw/$it.png" }
    }

    /**
     * Plain substring test, where any one needle suffices.
     */
    private fun String.hasAny(vararg needles: String) = needles.any { contains(it) }
}
