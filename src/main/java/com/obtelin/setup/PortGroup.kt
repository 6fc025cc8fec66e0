/*
 * Holds the LAN devices found on one port.
 */
package com.obtelin.setup

/**
 * Appareils regroupés par port LAN ; le port est partagé s'il porte plusieurs appareils.
 */
data class PortGroup(val port: String, val devices: List<LanDevice>) {
    /**
     * The devices of router kind, filtered again on every access.
     */
    val routers: List<LanDevice> get() = devices.filter { it.kind == DeviceKind.ROUTER }
    val shared: Boolean get() = devices.size > 1
}
