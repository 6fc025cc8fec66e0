package com.obtelin.setup

/** Dossier présent/présumé sur le routeur. */
data class RouterFolder(
    val path: String,   // chemin tel que /file (ex. "hotspot")
    val files: Int,
    val bytes: Long,
    val hasLogin: Boolean,
    val active: Boolean,
)
