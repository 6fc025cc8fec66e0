/*
 * Derives a slug, candidate portal domains and an identity from a business name; domains builds on
 * slug, so every domain uses its accent-free, hyphenated form.
 */
package com.obtelin.setup

import com.obtelin.ticket.data.setup.RouterAutoSetup
import java.text.Normalizer
import java.util.Locale

/** Derives portal slugs, domains and identities from a business name. */
object BusinessKit {

    /**
     * Marks split off by NFD are dropped, each run of other characters becomes one '-', and
     * trimEnd after take(30) removes a hyphen left by the cut; "Café du Port" gives
     * "cafe-du-port".
     */
    fun slug(name: String): String = Normalizer.normalize(name.lowercase(Locale.ROOT), Normalizer.Form.NFD)
        .replace("\\p{M}+".toRegex(), "")
        .replace("[^a-z0-9]+".toRegex(), "-")
        .trim('-').take(30).trimEnd('-')

    fun domains(name: String): List<String> {
        val s = slug(name)
        // last word longer than two characters, or the whole slug
        val first = s.split('-').filter { it.length > 2 }.lastOrNull() ?: s
        // A name with no a-z or 0-9 left after normalising slugs to empty, so these fixed names
        // are returned without the validity filter.
        if (s.isBlank()) return listOf("wifi.zone", "connexion.wifi", "wifi.login")
        val candidates = listOf(
            "$first.wifi",
            "$s.wifi",
            "wifi.$first",
            "connexion.$first",
            "$first.zone",
        )
        // For "cafe-du-port", first is "port": port.wifi, cafe-du-port.wifi, wifi.port,
        // connexion.port, port.zone; distinct drops repeats when first equals the slug.
        return candidates
            .filter { RouterAutoSetup.validPortalDomain(it) }
            .distinct()
    }

    /** Identity: whitespace becomes '-', only letters, digits, '-' and '_' kept, at most 40 characters. */
    fun identity(name: String): String = name.trim().replace("\\s+".toRegex(), "-")
        .filter { it.isLetterOrDigit() || it == '-' || it == '_' }.take(40)
}
