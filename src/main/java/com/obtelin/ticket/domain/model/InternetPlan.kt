/*
 * A sellable plan as the router gets it: duration, data cap, speed, price, hotspot profile,
 * shared users, and what happens at expiry.
 */
package com.obtelin.ticket.domain.model

import com.obtelin.ticket.data.routeros.RouterOsClient

/** Décompte du temps : depuis la première connexion (ELAPSED) ou temps de connexion seul (PAUSED). */
enum class PlanTimeType { ELAPSED, PAUSED }

/** À l'expiration : ticket supprimé (REMOVE) ou gardé avec un avis (NOTICE). */
enum class PlanExpiryMode { REMOVE, NOTICE }

data class InternetPlan(
    val id: String,
    val name: String,
    val durationMinutes: Long,
    val dataLimitBytes: Long?,
    val pppoeRateLimit: String?,
    val price: Double,
    val currency: String,
    val type: PlanTimeType,
    val profile: String,
    val sharedUsers: Int,
    val unitPrice: Double,
    val multiExchange: Boolean,
    val expiryMode: PlanExpiryMode,
) {
    /** Verrouillage du ticket sur le premier appareil. */
    val lockUser: Boolean get() = multiExchange

    /** Validité en durée RouterOS (`1d`, `1h30m`). */
    fun effectiveValidity(): String = RouterOsClient.formatDuration(durationMinutes)
}
