package com.obtelin.setup

/**
 * Compte hotspot.
 * [limitUptime] et [limitBytes] : null = sans limite.
 */
data class HsAccount(
    val id: String,
    val name: String,
    val password: String,
    val profile: String,
    val plan: String,
    val comment: String,
    val uptime: String,
    val uptimeMinutes: Long,
    val limitUptime: Long?,
    val bytes: Long,
    val limitBytes: Long?,
    val mac: String,
    val disabled: Boolean,
    val state: UserState,
    val expires: String?,
    val rate: String,
    val shared: String,
) {
    /** Compte avec un profil `acc-…`. */
    val custom: Boolean get() = profile.startsWith("acc-")

    /** Fraction du temps consommé [0..1], ou null s'il n'y a pas de limite. */
    val timeFraction: Float?
        get() = limitUptime?.let { if (it > 0) (uptimeMinutes.toFloat() / it).coerceIn(0f, 1f) else null }

    /** Fraction des données consommées [0..1], ou null s'il n'y a pas de limite (ILLIMITÉ). */
    val dataFraction: Float?
        get() = limitBytes?.let { if (it > 0) (bytes.toFloat() / it).coerceIn(0f, 1f) else null }

    /** Un quota est-il épuisé ? */
    val exhausted: Boolean get() = (timeFraction ?: 0f) >= 1f || (dataFraction ?: 0f) >= 1f
}
