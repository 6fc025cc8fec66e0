package com.obtelin.setup

/**
 * Entrada inmutable del LAN Discovery: un equipo visto en la red.
 *
 * [bindingId] es opcional (null si no hay).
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
