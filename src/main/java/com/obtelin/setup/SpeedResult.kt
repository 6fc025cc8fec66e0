package com.obtelin.setup

/** Résultat du test de débit. */
data class SpeedResult(
    val downloadMbps: Double?,
    val latencyMs: Int?,
    val lossPercent: Int?,
    /** Test en cours. */
    val measuring: Boolean = false,
    /** Motif d'échec. */
    val reason: String? = null
)
