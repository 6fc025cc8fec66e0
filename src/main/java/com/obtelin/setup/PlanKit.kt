/*
 * Pure helpers for plans: preset choice lists and their labels, conversion of MikroTik validity
 * strings into minutes, a filter for sellable profile names, merging of a router profile with
 * locally stored draft data, draft validation, and account profile naming. fromProfile depends on
 * parseValidity to read the router's duration. validate keeps plan profile names out of the
 * account prefix that accountProfile builds, so plans and accounts never collide.
 */
package com.obtelin.setup

/** Constantes et parsing des forfaits (pures, testables). */
object PlanKit {

    /** Durées usuelles (minutes). */
    val DURATIONS: List<Pair<Long, String>> = listOf(
        30L to "30 min",
        60L to "1 h",
        180L to "3 h",
        360L to "6 h",
        720L to "12 h",
        1_440L to "1 jour",
        4_320L to "3 jours",
        10_080L to "1 semaine",
        20_160L to "2 semaines",
        43_200L to "1 mois",
        129_600L to "3 mois",
    )

    /** Vitesses usuelles ; "" = illimité. */
    val SPEEDS: List<String> = listOf(
        "512k/1M", "1M/1M", "1M/2M", "2M/2M", "2M/4M",
        "3M/3M", "5M/5M", "5M/10M", "10M/10M", "20M/20M", "",
    )

    /** Quotas usuels (Mo). */
    val DATA: List<Long?> = listOf(null, 500L, 1_024L, 2_048L, 5_120L, 10_240L, 20_480L, 51_200L, 102_400L)

    /** Temps de connexion usuels (minutes). */
    val UPTIMES: List<Long?> = listOf(null, 60L, 300L, 600L, 1_440L, 3_000L, 6_000L)

    fun speedLabel(v: String): String = v.ifBlank { "illimitée" }
    /**
     * Null means no quota; otherwise PlanDraft.mb formats the megabyte count.
     */
    fun dataLabel(v: Long?): String = v?.let { PlanDraft.mb(it) } ?: "illimité"
    fun uptimeLabel(v: Long?): String = v?.let { PlanDraft.duration(it) } ?: "illimité"

    /**
     * Convertit une durée de validité MikroTik (`1h30m`, `2d`, `2w`, `45s`, `1:30:00` ou `0s`)
     * en minutes (nombre entier positif, les fractions de minute sont tronquées). Null si inconnue.
     */
    fun parseValidity(v: String?): Long? {
        // Null input becomes blank here, so null, blank, "0s" and "none" all return null before
        // any parsing.
        val t = v?.trim()?.lowercase().orEmpty()
        if (t.isBlank() || t == "0s" || t == "none") return null
        var total = 0.0
        // Forme HH:MM:SS.
        val clock = Regex("""(\d+):(\d{2}):(\d{2})""").find(t)
        clock?.let {
            // Only the first clock match is used, and seconds become fractional minutes: "1:30:45"
            // gives 60 + 30 + 0.75 = 90.75.
            total += it.groupValues[1].toLong() * 60 + it.groupValues[2].toLong() +
                it.groupValues[3].toLong() / 60.0
        }
        // Pour ne pas compter deux fois les segments de la forme HH:MM:SS ci-dessus.
        Regex("""(\d+)\s*([wdhms])""").findAll(t.replace(clock?.value ?: "\u0000", "")).forEach {
            val n = it.groupValues[1].toLong()
            // Every unit segment is added, so "1h30m" gives 60 + 30 = 90 and "2w" gives 20160;
            // seconds become fractions of a minute.
            total += when (it.groupValues[2]) {
                "w" -> n * 10_080.0
                "d" -> n * 1_440.0
                "h" -> n * 60.0
                "m" -> n.toDouble()
                else -> n / 60.0
            }
        }
        // Truncation can drop short values to nothing: "45s" gives 0.75, truncated to 0, so the
        // result is null.
        return total.toLong().takeIf { it > 0 }
    }

    /** Profils vendables : pas le profil système, ni les profils FUP, ni les comptes. */
    fun sellable(name: String): Boolean = name != "default" && !name.endsWith("-fup") && !name.startsWith("acc-")

    /**
     * Construit l'état affiché d'un profil en fusionnant la source unique ([HsProfile]) avec
     * l'extension locale (app) éventuelle. Les champs connus du routeur priment, l'app ne
     * fournit que ce qui n'y existe pas.
     */
    fun fromProfile(p: HsProfile, stored: PlanDraft?): PlanDraft {
        val v = parseValidity(p.validity)
        // Minutes come from the router validity first, then the stored draft, then a default of
        // 1440 (one day).
        val minutes = v ?: stored?.minutes ?: 1_440L
        val base = stored ?: PlanDraft(p.name, minutes, "", 0.0)
        return base.copy(
            name = stored?.name?.takeIf { it.isNotBlank() && PlanDraft(it, 1L, "", 0.0).profileName == p.name }
                ?: p.name,
            minutes = minutes,
            rate = p.rate,
            price = p.price?.toDoubleOrNull() ?: stored?.price ?: 0.0,
            shared = p.shared.toIntOrNull() ?: stored?.shared ?: 1,
            kind = if (p.paused) PlanKind.PAUSED else stored?.kind ?: PlanKind.ELAPSED,
        )
    }

    /**
     * Each failed check throws IllegalArgumentException with its French message, and the first
     * failure stops validation.
     */
    fun validate(p: PlanDraft) {
        require(p.name.isNotBlank()) { "donnez un nom au forfait" }
        require(p.minutes > 0) { "durée invalide" }
        require(PlanDraft.validRate(p.rate)) { "vitesse invalide : ${p.rate} (ex. 2M/4M)" }
        require(p.fupRate.isBlank() || PlanDraft.validRate(p.fupRate)) { "vitesse FUP invalide : ${p.fupRate}" }
        require(p.price >= 0) { "prix invalide" }
        require(p.shared in 1..50) { "nombre d'appareils entre 1 et 50" }
        // Le préfixe « acc- » est réservé aux comptes : un forfait ne doit pas atterrir sous acc-.
        require(!p.profileName.startsWith("acc-")) {
            "le préfixe « acc- » est réservé aux comptes"
        }
    }

    /** Nom de profil d'un compte : « acc- » + identifiant nettoyé (40 caractères au plus). */
    fun accountProfile(user: String): String =
        "acc-" + user.replace(Regex("""[^A-Za-z0-9._-]"""), "-").take(40)
}
