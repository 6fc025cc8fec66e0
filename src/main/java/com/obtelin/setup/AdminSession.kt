package com.obtelin.setup

/** Session admin : nom, adresse, moyen de connexion et début. */
data class AdminSession(
    val name: String,
    val address: String,
    val via: String,
    val since: String,
)
