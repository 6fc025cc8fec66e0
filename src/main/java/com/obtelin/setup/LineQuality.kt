package com.obtelin.setup

/** Diagnostic de qualité de la ligne (moyenne/gigue/perte). */
data class LineQuality(
    val avgMs: Int?,        // latence moyenne
    val jitterMs: Int?,     // variation de la latence
    val lossPercent: Int,
    val verdict: String
)
