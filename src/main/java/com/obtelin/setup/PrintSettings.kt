/*
 * Loads and saves the voucher design and print options in the user Preferences tree, one key per
 * field, with defaults for any key that is absent.
 */
package com.obtelin.setup

import com.obtelin.ticket.ui.print.VoucherDesign
import com.obtelin.ticket.ui.print.VoucherPrintOptions
import java.util.prefs.Preferences

/** Réglages d'impression persistés (design + options) — gardés entre les sessions via Preferences. */
data class PrintSettings(
    val design: VoucherDesign = VoucherDesign.CARD,
    val options: VoucherPrintOptions = VoucherPrintOptions(),
) {
    companion object {
        /**
         * The node is looked up again on each access.
         */
        private val prefs get() = Preferences.userRoot().node("com/obtelin/setup/print")

        fun load(): PrintSettings {
            // A stored name that matches no design falls back to CARD instead of throwing.
            val design = runCatching { VoucherDesign.valueOf(prefs.get("design", "CARD")) }.getOrDefault(VoucherDesign.CARD)
            val options = VoucherPrintOptions(
                showPrice = prefs.getBoolean("price", true),
                cutGuides = prefs.getBoolean("cut", false),
                monochrome = prefs.getBoolean("mono", false),
                footer = prefs.get("footer", ""),
            )
            return PrintSettings(design, options)
        }

        /**
         * Any storage error, including one from flush, is returned as a failed Result.
         */
        fun save(s: PrintSettings): Result<Unit> = runCatching {
            prefs.put("design", s.design.name)
            prefs.putBoolean("price", s.options.showPrice)
            prefs.putBoolean("cut", s.options.cutGuides)
            prefs.putBoolean("mono", s.options.monochrome)
            prefs.put("footer", s.options.footer)
            prefs.flush()
        }
    }
}
