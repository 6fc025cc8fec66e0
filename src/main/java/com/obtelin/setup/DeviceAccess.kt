/*
 * Lists the device access states, each carrying the French label shown to users.
 */
package com.obtelin.setup

/** État d'accès d'un appareil, avec son libellé d'affichage. */
enum class DeviceAccess(val label: String) {
    BYPASSED("sans portail"),
    BLOCKED("bloqué"),
    CONNECTED("connecté (ticket)"),
    PORTAL("au portail"),
    UNKNOWN("—"),
}
