package com.obtelin.setup

/**
 * Cuenta de hotspot.
 * [limitUptime] y [limitBytes]: null = sin límite.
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
    /** Cuenta con perfil `acc-…`. */
    val custom: Boolean get() = profile.startsWith("acc-")

    /** Fracción de tiempo consumido [0..1], o null si no hay límite. */
    val timeFraction: Float?
        get() = limitUptime?.let { if (it > 0) (uptimeMinutes.toFloat() / it).coerceIn(0f, 1f) else null }

    /** Fracción de datos consumida [0..1], o null si no hay límite (ILIMITADO). */
    val dataFraction: Float?
        get() = limitBytes?.let { if (it > 0) (bytes.toFloat() / it).coerceIn(0f, 1f) else null }

    /** ¿Se acabó algún cupo? */
    val exhausted: Boolean get() = (timeFraction ?: 0f) >= 1f || (dataFraction ?: 0f) >= 1f
}
