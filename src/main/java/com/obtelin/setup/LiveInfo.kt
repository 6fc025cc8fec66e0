package com.obtelin.setup

/** Lecture en direct de l'état du routeur. */
data class LiveInfo(
    val identity: String,
    val board: String,
    val version: String,
    val uptime: String,
    val cpu: Int,            // %
    val memPct: Int,         // % mémoire utilisée
    val sessions: Int,       // sessions
    val fp: RouterFingerprint? = null,   // empreinte du routeur
    val viaLocal: Boolean = false        // lu sur le LAN du routeur
)
