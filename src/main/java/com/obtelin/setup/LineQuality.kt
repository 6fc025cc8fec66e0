package com.obtelin.setup

/** Diagnóstico de calidad de la línea (avg/jitter/pérdida). */
data class LineQuality(
    val avgMs: Int?,        // latencia media
    val jitterMs: Int?,     // variación de la latencia
    val lossPercent: Int,
    val verdict: String
)
