package com.obtelin.setup

/**
 * Entrée immuable de la découverte LAN : un équipement vu sur le réseau.
 *
 * [bindingId] est facultatif (null s'il n'y en a pas).
 */
data class LanDevice(
    val mac: String,
    val ip: String,
    val name: String,
    val port: String,
    val vendor: String,
    val kind: DeviceKind,
    val access: DeviceAccess,
    val group: String,
    val seenBy: String,
    val bindingId: String?,
)
