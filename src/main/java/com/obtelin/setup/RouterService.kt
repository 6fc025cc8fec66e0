package com.obtelin.setup

/** Service exposé sur le routeur (/ip service), avec sa détection de risque. */
data class RouterService(
    val id: String,
    val name: String,
    val port: String,
    val disabled: Boolean,
    val address: String,
) {
    /** Service en clair (telnet, ftp, www). */
    val risky: Boolean get() = name in setOf("telnet", "ftp", "www")
    /** Service API, vital pour l'application. */
    val vital: Boolean get() = name == "api"
}
