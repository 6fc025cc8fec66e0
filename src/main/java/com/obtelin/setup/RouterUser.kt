/*
 * Describes one router account; its role and technical flag are derived from its fields on each
 * read.
 */
package com.obtelin.setup

/** Utilisateur enregistré sur l'équipement. */
data class RouterUser(
    val id: String,
    val name: String,
    val group: String,
    val address: String,
    val lastLogin: String,
    val disabled: Boolean,
    val comment: String,
) {
    /**
     * Recomputed from group on every read, so a copy with another group gets a new role.
     */
    val role: RouterRole? get() = RouterRole.of(group)
    /** Compte technique réservé à l'API. */
    val technical: Boolean get() = name == "obtelin-api"
}
