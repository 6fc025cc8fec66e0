package com.obtelin.setup

/**
 * Un router encontrado por el auto-descubrimiento, con qué puertos respondieron.
 */
data class FoundRouter(
    val ip: String,
    val identity: String = "",
    val board: String = "",
    val version: String = "",
    val mac: String = "",
    /** API RouterOS abierta. */
    val apiOpen: Boolean = false,
    /** SSH abierto. */
    val sshOpen: Boolean = false,
    /** Winbox abierto. */
    val winboxOpen: Boolean = false,
    /** API RouterOS con TLS abierta. */
    val apiSslOpen: Boolean = false,
    /** Interfaz web abierta. */
    val webOpen: Boolean = false,
    val mikrotik: Boolean = true,
    /** Es el gateway de la subred. */
    val gateway: Boolean = false,
    val inSubnet: Boolean = true,
    /** De dónde salió este router. */
    val sources: Set<String> = emptySet(),
    /** Interfaz de red por la que se vio a este router (ej. "wlan0", "usb0"). */
    val iface: String = "",
    /** Otras IPs con las que se vio el mismo router. */
    val altIps: List<String> = emptyList(),
    /** Latencia de la sonda (ms). -1 = sin medir. */
    val latencyMs: Int = -1,
    /** Perfil del dispositivo detectado. Vacío si no se identificó. */
    val platform: String = "",
) {
    /** Provisionable: es MikroTik, está en la subred y responde por API, API-SSL o SSH. */
    val ready: Boolean
        get() = mikrotik && inSubnet && (apiOpen || apiSslOpen || sshOpen)
}
