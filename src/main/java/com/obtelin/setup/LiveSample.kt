package com.obtelin.setup

/** Muestra instantánea de telemetría del router. */
data class LiveSample(
    val cpu: Float,          // % CPU ahora
    val memPct: Float,       // % memoria usada ahora
    val rxMbps: Float,       // bajada ahora
    val txMbps: Float,       // subida ahora
    val users: Int           // clientes conectados
)
