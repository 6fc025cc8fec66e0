package com.obtelin.setup

/** Échantillon instantané de télémétrie du routeur. */
data class LiveSample(
    val cpu: Float,          // % CPU maintenant
    val memPct: Float,       // % mémoire utilisée maintenant
    val rxMbps: Float,       // descendant maintenant
    val txMbps: Float,       // montant maintenant
    val users: Int           // clients connectés
)
