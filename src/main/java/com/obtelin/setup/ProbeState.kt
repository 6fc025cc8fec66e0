/*
 * Labels each reachability state with the French text that is shown for it.
 */
package com.obtelin.setup

/** État d'atteinte d'un endpoint : en attente, sur le LAN, joignable à distance, en ligne, ou hors ligne. */
enum class ProbeState(val label: String) {
    WAITING("vérification…"), LOCAL("sur ce réseau"), REMOTE("à distance"), SERVER("en ligne (serveur)"), OFFLINE("hors ligne"),
}
