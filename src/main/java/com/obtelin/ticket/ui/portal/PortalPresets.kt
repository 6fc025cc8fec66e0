/*
 * Ready-made portal looks: colours, emoji and texts that the portal design starts from.
 */
package com.obtelin.ticket.ui.portal

/** Un préset de portail : [name] pour l'afficher, [label] pour le décrire. */
data class PortalPreset(
    val id: String,
    val name: String,
    val label: String,
    val emoji: String,
    val primary: String,
    val secondary: String,
    val accent: String,
    val tagline: String,
    val welcome: String,
)

/**
 * Holds the built-in portal presets as one fixed, read-only list.
 */
object PortalPresets {
    /**
     * Entries are positional: id, display name, descriptive label, emoji, three hex colours
     * (primary, secondary, accent), then tagline and welcome text. All nine fields are Strings, so
     * a new entry must keep this argument order; a swapped pair still compiles.
     */
    val all = listOf(
        PortalPreset("obtelin", "ObteLin", "Bleu ciel", "☁️", "#0EA5E9", "#2563EB", "#06B6D4",
            "Authentifiez-vous pour naviguer", "WiFi Hotspot"),
        PortalPreset("cafe", "Café", "Brun et crème", "☕", "#92400E", "#78350F", "#F59E0B",
            "Un code, un café, et vous êtes en ligne", "Bienvenue au café"),
        PortalPreset("hotel", "Hôtel", "Nuit et or", "🏨", "#1E3A8A", "#111827", "#D4A017",
            "Saisissez le code remis à la réception", "Bienvenue à l'hôtel"),
        PortalPreset("nature", "Nature", "Vert forêt", "🌿", "#15803D", "#166534", "#84CC16",
            "Connectez-vous en toute simplicité", "Wi-Fi gratuit"),
        PortalPreset("soiree", "Soirée", "Violet et rose", "🎉", "#7C3AED", "#4C1D95", "#EC4899",
            "Votre ticket, et la fête continue en ligne", "Wi-Fi de l'événement"),
    )
}
