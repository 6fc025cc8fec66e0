/*
 * Maps each hotspot IP-binding type to the RouterOS `type` string sent or parsed, and to the label
 * shown for it in the interface.
 */
package com.obtelin.setup

/**
 * Type d'une liaison IP du hotspot : comment le hotspot traite l'appareil
 * associé à cette entrée MAC.
 *
 * - [BYPASSED]  accès sans passer par le portail ;
 * - [BLOCKED]   appareil bloqué ;
 * - [REGULAR]   portail captif normal.
 *
 * [value] = `type` RouterOS ; [label] = libellé UI.
 */
enum class BindType(val value: String, val label: String) {
    BYPASSED("bypassed", "Sans portail"),
    BLOCKED("blocked", "Bloqué"),
    REGULAR("regular", "Portail normal"),
}
