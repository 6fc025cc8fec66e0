/*
 * Snapshot of one live session taken at fetch time; helpers age the remaining seconds against a
 * caller-supplied clock so countdowns keep falling between fetches.
 */
package com.obtelin.setup

import java.time.LocalDateTime

/**
 * Une session en direct. [leftAtFetch] = secondes restantes au moment de la
 * lecture ([fetchedAt], en millisecondes).
 */
data class LiveSession(
    val activeId: String,
    val user: String,
    val address: String,
    val mac: String,
    val loginBy: String,
    val sessionUptime: Long,
    val idle: String,
    val userId: String?,
    val profile: String,
    val comment: String,
    val kind: LimitKind,
    val expiresAt: LocalDateTime?,
    val totalSec: Long?,
    val leftAtFetch: Long?,
    val bytes: Long,
    val limitBytes: Long?,
    val undated: Boolean,
    val fetchedAt: Long,
) {
    /** Secondes restantes, moins le temps écoulé depuis la lecture. */
    fun left(nowMs: Long): Long? =
        leftAtFetch?.let { it - (nowMs - fetchedAt) / 1000 }

    /** Fraction RESTANTE réelle, qui baisse en direct, ou null sans base fiable. */
    fun fraction(nowMs: Long): Float? {
        // Elapsed time is floored to whole seconds, so left only drops once each full second
        // passes.
        val left = left(nowMs)
        // A known time limit takes priority; data usage is consulted only when no remaining time
        // exists.
        if (left != null) {
            // A missing or zero total yields null instead of dividing by zero.
            val total = totalSec?.takeIf { it > 0 } ?: return null
            // E.g. 600 left at fetch, 60 s later, total 1200 gives 540/1200 = 0.45.
            return (left.toFloat() / total).coerceIn(0f, 1f) // temps restant réel
        }
        val limit = limitBytes?.takeIf { it > 0 } ?: return null
        // E.g. 300 of 1000 bytes used gives 0.7; overuse clamps to 0.
        return (1f - bytes.toFloat() / limit).coerceIn(0f, 1f) // données restantes réelles
    }

    /** Données restantes en octets, jamais négatives. */
    val dataLeft: Long? get() = limitBytes?.let { (it - bytes).coerceAtLeast(0L) }
}
