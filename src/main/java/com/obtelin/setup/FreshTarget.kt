package com.obtelin.setup

/**
 * Données du routeur à provisionner : identifiants, port, MAC, numéro de série et hôte précédent.
 */
data class FreshTarget(
    val user: String,
    val password: String,
    val port: Int,
    val macs: Set<String>,
    val serial: String,
    val oldHost: String,
)
