package com.obtelin.setup

/**
 * Un routeur trouvé par la découverte automatique, avec les ports qui ont répondu.
 */
data class FoundRouter(
    val ip: String,
    val identity: String = "",
    val board: String = "",
    val version: String = "",
    val mac: String = "",
    /** API RouterOS ouverte. */
    val apiOpen: Boolean = false,
    /** SSH ouvert. */
    val sshOpen: Boolean = false,
    /** Winbox ouvert. */
    val winboxOpen: Boolean = false,
    /** API RouterOS avec TLS ouverte. */
    val apiSslOpen: Boolean = false,
    /** Interface web ouverte. */
    val webOpen: Boolean = false,
    val mikrotik: Boolean = true,
    /** C'est la passerelle du sous-réseau. */
    val gateway: Boolean = false,
    val inSubnet: Boolean = true,
    /** D'où vient ce routeur. */
    val sources: Set<String> = emptySet(),
    /** Interface réseau par laquelle ce routeur a été vu (ex. "wlan0", "usb0"). */
    val iface: String = "",
    /** Autres IP sous lesquelles le même routeur a été vu. */
    val altIps: List<String> = emptyList(),
    /** Latence de la sonde (ms). -1 = non mesurée. */
    val latencyMs: Int = -1,
    /** Profil de l'appareil détecté. Vide s'il n'a pas été identifié. */
    val platform: String = "",
) {
    /** Provisionnable : c'est un MikroTik, il est dans le sous-réseau et répond par API, API-SSL ou SSH. */
    val ready: Boolean
        get() = mikrotik && inSubnet && (apiOpen || apiSslOpen || sshOpen)
}
