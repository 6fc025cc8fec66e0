package com.obtelin.setup

/** Sesión activa de un usuario. */
data class HsActive(
    val id: String,
    val user: String,
    val address: String,
    val mac: String,
    val uptime: String,
)
