/*
 * Stateless helpers for LAN equipment. model guesses a label from a device's name, seenBy text and
 * vendor, and prefersHttps depends only on that label. The other helpers build the distinct IP
 * targets and the name of a jpc-eq- queue, and parse or format rate values.
 */
package com.obtelin.setup

/**
 * Outils pour les équipements du LAN (antennes, CPE, points d'accès) : détection du modèle,
 * cibles et nom des files `jpc-eq-*`, et mise en forme des débits.
 */
object EquipmentKit {

    // --- détection -------------------------------------------------------------------------------

    /** Libellé de modèle probable, déduit du nom, de `seenBy` et du vendeur. */
    fun model(d: LanDevice): String {
        // Name and seenBy are joined and lowercased, so every keyword test below is a
        // case-insensitive substring match over both fields.
        val n = (d.name + " " + d.seenBy).lowercase()
        // The first match wins, so product keywords come before the generic vendor tests; for
        // example "NS-M5" becomes "ns-m5", which the word-boundary regex takes as a product.
        return when {
            "nanostation" in n || Regex("""\bns[ -]?m?\d""").containsMatchIn(n) -> "Ubiquiti NanoStation"
            "litebeam" in n || "lbe" in n -> "Ubiquiti LiteBeam"
            "powerbeam" in n || "pbe" in n -> "Ubiquiti PowerBeam"
            "airgrid" in n -> "Ubiquiti AirGrid"
            d.vendor == "Ubiquiti" || "ubnt" in n || "airos" in n -> "Ubiquiti"
            "cpe" in n && (d.vendor == "TP-Link" || "tp" in n) -> "TP-Link CPE"
            "eap" in n -> "TP-Link EAP"
            d.vendor == "TP-Link" || "tp-link" in n || "tplink" in n -> "TP-Link"
            d.vendor == "MikroTik" || "mikrotik" in n || "routeros" in n -> "MikroTik"
            else -> d.vendor.ifBlank { "Équipement" }
        }
    }

    /** Vrai pour les modèles Ubiquiti. */
    fun prefersHttps(d: LanDevice): Boolean = model(d).startsWith("Ubiquiti")

    // --- cibles jpc-eq-* -------------------------------------------------------------------------

    /** IP valides et distinctes de l'équipement puis des appareils rattachés. */
    fun targets(eq: LanDevice, attached: List<LanDevice>): List<String> =
        (listOf(eq) + attached).map { it.ip }.filter(AccessKit::validIp).distinct()

    // --- nom de file jpc-eq-* --------------------------------------------------------------------

    /** `jpc-eq-<groupe>`, le groupe étant tronqué à 40 caractères. */
    fun queueName(group: String): String = "jpc-eq-" + group.take(40)

    /** Plafonds proposés `up/down`. `""` = laisser libre. */
    val SPEEDS = listOf(
        "",
        "2M/2M", "5M/5M", "5M/10M", "10M/10M",
        "10M/20M", "20M/20M", "50M/50M",
    )

    /** Paire de deux entiers séparés par `/` ; 0 pour une valeur absente ou invalide. */
    fun pair(v: String?): Pair<Long, Long> {
        // A null value counts as empty, and missing or non-integer parts become 0, so "1000/2000"
        // gives (1000, 2000) and "abc" gives (0, 0).
        val s = (v ?: "").split('/')
        return (s.getOrNull(0)?.toLongOrNull() ?: 0L) to (s.getOrNull(1)?.toLongOrNull() ?: 0L)
    }

    /** Débit binaire lisible (`12.5 Mb/s`). */
    fun bits(v: Long): String = when {
        // Megabits keep one decimal (12_500_000 gives "12.5 Mb/s"), while kilobits use integer
        // division, so 1_500 gives "1 kb/s".
        v >= 1_000_000 -> "%.1f Mb/s".format(v / 1e6)
        v >= 1_000 -> "${v / 1_000} kb/s"
        else -> "$v b/s"
    }
}
