package com.obtelin.ticket.domain.model

/**
 * Accès à un routeur : en local par [host], ou par le cloud ([isCloud]) via [vpsHost] et ses ports
 * redirigés.
 */
data class RouterConfig(
    val id: String,
    val name: String = "",
    val host: String = "",
    val apiPort: Int = 8728,
    val username: String = "admin",
    val password: String = "",
    val useTls: Boolean = false,
    val isCloud: Boolean = false,
    val cloudDeviceId: String = "",
    val vpsHost: String = "",
    val winboxPort: Int = 0,
    val sshPort: Int = 22,
    val webfigPort: Int = 0,
) {
    /** Adresse effectivement jointe par l'API. */
    val apiHost: String get() = if (isCloud) vpsHost else host
}
