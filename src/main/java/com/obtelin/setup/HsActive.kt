package com.obtelin.setup

/** Session active d'un utilisateur. */
data class HsActive(
    val id: String,
    val user: String,
    val address: String,
    val mac: String,
    val uptime: String,
)
