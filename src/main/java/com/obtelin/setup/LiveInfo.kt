package com.obtelin.setup

/** Lectura en vivo del estado del router. */
data class LiveInfo(
    val identity: String,
    val board: String,
    val version: String,
    val uptime: String,
    val cpu: Int,            // %
    val memPct: Int,         // % memoria usada
    val sessions: Int,       // sesiones
    val fp: RouterFingerprint? = null,   // huella del router
    val viaLocal: Boolean = false        // leído en la LAN del router
)
