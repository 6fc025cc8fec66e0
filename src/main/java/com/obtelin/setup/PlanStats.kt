/*
 * Holds one profile's ticket counts by state, plus online users, traffic bytes and unit price. It
 * derives the used count, revenue and total from these.
 */
package com.obtelin.setup

/** Stats d'un forfait ************************************************************************/
data class PlanStats(
    val profile: String,
    val new: Int,
    val running: Int,
    val expired: Int,
    val disabled: Int,
    val online: Int,
    val bytes: Long,
    /** Prix d'un ticket. */
    val price: Double,
) {
    /** Tickets consommés : connectés (en cours) + épuisés (non utilisés exclus). */
    val used: Int get() = running + expired
    /** Chiffre d'affaires estimé = consommés × prix unitaire. */
    val revenue: Double get() = used * price
    /**
     * Adds up the four states; online and bytes are not included.
     */
    val total: Int get() = new + running + expired + disabled
}
