/*
 * Four port roles, each carrying the French label shown for it.
 */
package com.obtelin.setup

enum class PortMode(val label: String) {
    PORTAL("Portail"),
    FREE("Sans portail"),
    WAN("Internet (WAN)"),
    OTHER("Autre")
}
