/*
 * Holds the portal's colours, emoji and texts as a data class with defaults and converts it to and
 * from PortalPreset. It persists each field under its own key through RouterScope.prefs("portal").
 */
package com.obtelin.setup

import com.obtelin.ticket.ui.portal.PortalPreset

/** Identité du portail, enregistrée dans les préférences du routeur actif. */
data class PortalDesign(
    val presetId: String = "obtelin",
    val business: String = "",
    val emoji: String = "☁️",
    val primary: String = "#0EA5E9",
    val secondary: String = "#2563EB",
    val accent: String = "#06B6D4",
    val welcome: String = "WiFi Hotspot",
    val tagline: String = "Authentifiez-vous pour naviguer",
) {
    /**
     * presetId is passed twice, followed by the fixed string "Personnalisé".
     */
    fun preset(): PortalPreset = PortalPreset(presetId, presetId, "Personnalisé", emoji, primary, secondary, accent, tagline, welcome)

    companion object {
        fun of(p: PortalPreset, business: String): PortalDesign =
            PortalDesign(p.id, business, p.emoji, p.primary, p.secondary, p.accent, p.welcome, p.tagline)

        private fun prefs() = RouterScope.prefs("portal")
        // Each key falls back to the matching field of a default instance, so an empty store
        // yields PortalDesign().
        fun load(): PortalDesign {
            val d = PortalDesign(); val p = prefs()
            return PortalDesign(
                p.get("presetId", d.presetId), p.get("business", d.business), p.get("emoji", d.emoji),
                p.get("primary", d.primary), p.get("secondary", d.secondary), p.get("accent", d.accent),
                p.get("welcome", d.welcome), p.get("tagline", d.tagline),
            )
        }
        // Every field is written before flush, and runCatching turns a write or flush failure into
        // a failed Result instead of a throw.
        fun save(d: PortalDesign) = runCatching {
            val p = prefs()
            p.put("presetId", d.presetId); p.put("business", d.business); p.put("emoji", d.emoji)
            p.put("primary", d.primary); p.put("secondary", d.secondary); p.put("accent", d.accent)
            p.put("welcome", d.welcome); p.put("tagline", d.tagline); p.flush()
        }
    }
}
