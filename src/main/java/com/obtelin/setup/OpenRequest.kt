package com.obtelin.setup

// Routeur choisi + identifiants + page à ouvrir (onglet).
data class OpenRequest(
    val router: FleetRouter, val reach: Reach?,
    val user: String, val pass: String, val remember: Boolean,
    val thenTab: Int = 0,
)
