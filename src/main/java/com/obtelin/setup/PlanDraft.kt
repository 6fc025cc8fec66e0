/*
 * Describes one sellable internet plan as an editable draft and turns it into router-side
 * InternetPlan models, plus an optional throttled FUP tier with the same duration and price.
 * profileName turns the name into a RouterOS-safe identifier, and toPlan, toFupPlan and forProfile
 * all match on it, so renaming a plan changes which router profile it maps to. The companion
 * stores the whole offer as one pipe-delimited line per plan in a Preferences node. save writes
 * encode output, and load decodes it back or falls back to the built-in defaults. summary,
 * duration and mb only build display text.
 */
package com.obtelin.setup

import com.obtelin.ticket.domain.model.InternetPlan
import com.obtelin.ticket.domain.model.PlanExpiryMode
import com.obtelin.ticket.domain.model.PlanTimeType
import java.util.prefs.Preferences

/**
 * Un forfait de l'offre : 1-Heure / 1-Jour / 1-Semaine / 1-Mois par défaut,
 * réglables (nom, durée, vitesse, prix, nb d'appareils).
 *
 * Sert à la fois d'offre affichée et de modèle pour les profils RouterOS
 * générés au routeur.
 */
data class PlanDraft(
    val name: String,
    val minutes: Long,
    val rate: String,            // débit descendant/montant (MikroTik), libre
    val price: Double,
    val shared: Int = 1,         // appareils simultanés (→ shared-users)
    val lock: Boolean = false,   // verrouillage, effectif seulement pour PlanKind.ELAPSED
    val kind: PlanKind = PlanKind.ELAPSED,
    val end: PlanEnd = PlanEnd.REMOVE,
    val dataMb: Long? = null,    // quota de données total (Mo) — null = aucun
    val fupMb: Long? = null,     // seuil FUP (Mo) — null = aucun
    val fupRate: String = "",    // débit réduit appliqué après le seuil — "" = aucun palier
) {
    /** Nom de profil RouterOS dérivé du nom du forfait. */
    val profileName: String get() = name.trim().replace(Regex("[^A-Za-z0-9._-]+"), "-").trim('-')
        .ifBlank { "forfait" }

    /** Profil du palier réduit (FUP), s'il y en a un. */
    val fupProfile: String get() = "$profileName-fup"

    /** Vrai si un palier FUP est effectivement configuré. */
    val hasFup: Boolean get() = (fupMb ?: 0) > 0 && fupRate.isNotBlank() && validRate(fupRate)

    /** Le forfait normalisé pour le routeur. */
    fun toPlan(currency: String): InternetPlan = InternetPlan(
        id = "setup-$profileName",
        name = name.trim(),
        durationMinutes = minutes,
        dataLimitBytes = dataMb?.takeIf { it > 0 }?.let { it * 1024L * 1024 },
        pppoeRateLimit = rate.trim().ifBlank { null },
        price = price,
        currency = currency,
        type = if (kind == PlanKind.PAUSED) PlanTimeType.PAUSED else PlanTimeType.ELAPSED,
        profile = profileName,
        sharedUsers = shared.coerceIn(1, 50),
        unitPrice = price,
        multiExchange = lock && kind == PlanKind.ELAPSED,
        expiryMode = if (end == PlanEnd.NOTICE) PlanExpiryMode.NOTICE else PlanExpiryMode.REMOVE,
    )

    /** Le palier réduit (FUP) sous forme de forfait — même durée/prix, débit réduit. */
    fun toFupPlan(currency: String): InternetPlan = toPlan(currency).copy(
        id = "setup-$fupProfile",
        name = "$name (FUP)",
        profile = fupProfile,
        pppoeRateLimit = fupRate.trim(),
    )

    /** Résumé lisible. */
    fun summary(currency: String): String = buildList {
        // Only PAUSED plans say "de connexion", since only their time counts connected use.
        add("${duration(minutes)}${if (kind == PlanKind.PAUSED) " de connexion" else ""}")
        add(rate.ifBlank { "illimité" })
        // The price is truncated, not rounded, so 999.9 shows as "999".
        add("${price.toLong()} $currency")
        add(if (shared <= 1) "1 appareil" else "$shared appareils")
        if (lock && kind == PlanKind.ELAPSED) add("verrouillé")
        dataMb?.takeIf { it > 0 }?.let { add("quota ${mb(it)}") }
        // The !! is covered by hasFup, which already required fupMb above zero.
        if (hasFup) add("FUP ${mb(fupMb!!)} → $fupRate")
        if (end == PlanEnd.NOTICE) add("gardé à l'expiration")
    }.joinToString(", ")

    /**
     * The field order must match the indexes decode reads. A null quota is written as an empty
     * field, which decode turns back into null.
     */
    fun encode(): String = listOf(
        name.replace("|", "-"), minutes, rate, price, shared, lock, kind.name, end.name,
        dataMb ?: "", fupMb ?: "", fupRate,
    ).joinToString("|")

    /**
     * Holds the validation and formatting helpers plus persistence of the whole offer.
     */
    companion object {
        /** Débit RouterOS simple/composite : "4M", "1024k", "3M/2M", "512k/1M". */
        fun validRate(v: String): Boolean =
            v.isBlank() || Regex("""^\d+[kKmMgG]?(/\d+[kKmMgG]?)?$""").matches(v.trim())

        // Only whole multiples of 1024 switch units: 10240 gives "10 Go", 1500 gives "1500 Mo".
        fun mb(v: Long): String = if (v >= 1024 && v % 1024 == 0L) "${v / 1024} Go" else "$v Mo"

        // The largest unit that divides evenly wins, so checking months first matters. 43200 gives
        // "1 mois", 20160 gives "2 sem.", 120 gives "2 h" and 90 gives "90 min".
        fun duration(minutes: Long): String = when {
            minutes % 43200 == 0L -> "${minutes / 43200} mois"
            minutes % 10080 == 0L -> "${minutes / 10080} sem."
            minutes % 1440 == 0L -> "${minutes / 1440} j"
            minutes % 60 == 0L -> "${minutes / 60} h"
            else -> "$minutes min"
        }

        // Offered while nothing valid is stored; both FUP thresholds are whole gigabytes (10 Go
        // and 40 Go).
        val defaults: List<PlanDraft> = listOf(
            PlanDraft("1-Heure", 60, "2M/2M", 500.0),
            PlanDraft("1-Jour", 24L * 60, "3M/3M", 1000.0),
            PlanDraft("1-Semaine", 7L * 1440, "4M/4M", 5000.0, fupMb = 10240, fupRate = "1M/1M"),
            PlanDraft("1-Mois", 43200, "5M/5M", 15000.0, shared = 2, fupMb = 40960, fupRate = "1M/2M"),
        )

        // A line missing the name, minutes, rate or price field, or holding an unparsable number,
        // yields null. Later fields fall back to defaults, so shorter lines still decode.
        fun decode(line: String): PlanDraft? = runCatching {
            val f = line.split('|')
            PlanDraft(
                name = f[0],
                minutes = f[1].toLong(),
                rate = f[2],
                price = f[3].toDouble(),
                shared = f.getOrNull(4)?.toIntOrNull() ?: 1,
                lock = f.getOrNull(5) == "true",
                kind = runCatching { PlanKind.valueOf(f[6]) }.getOrDefault(PlanKind.ELAPSED),
                end = runCatching { PlanEnd.valueOf(f[7]) }.getOrDefault(PlanEnd.REMOVE),
                dataMb = f.getOrNull(8)?.toLongOrNull(),
                fupMb = f.getOrNull(9)?.toLongOrNull(),
                fupRate = f.getOrNull(10) ?: "",
            )
        }.getOrNull()

        // The node is looked up again on every access rather than cached.
        private val prefs: Preferences get() = RouterScope.prefs("plans")

        /** Offre configurée ; les forfaits par défaut tant qu'on n'a rien réglé. */
        fun load(): List<PlanDraft> {
            // Blank lines are skipped and lines that fail to decode are dropped silently.
            val stored = prefs.get("list", "").lines()
                .mapNotNull { l -> if (l.isBlank()) null else decode(l) }
            // When no stored line survives, the defaults come back, so an empty saved list reads
            // as the default offer.
            return stored.ifEmpty { defaults }
        }

        // The cap applies to the joined text as a whole, not to each record.
        fun save(list: List<PlanDraft>): Result<Unit> = runCatching {
            // Plafonné à 7000 caractères.
            prefs.put("list", list.joinToString("\n") { it.encode() }.take(7000))
            // Any error from put or flush ends up in the returned Result instead of being thrown.
            prefs.flush()
        }

        /** Forfait (ou palier) correspondant à un nom de profil RouterOS, s'il est connu. */
        fun forProfile(profile: String): PlanDraft? = load().firstOrNull { d ->
            d.profileName == profile || d.fupProfile == profile
        }
    }
}
