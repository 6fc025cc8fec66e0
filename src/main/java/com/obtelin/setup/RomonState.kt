package com.obtelin.setup

/**
 * RoMON state of a router. The secret itself is not held here; only its
 * presence is reported.
 */
data class RomonState(
    val supported: Boolean,
    val enabled: Boolean,
    val id: String,
    val hasSecret: Boolean,
)
