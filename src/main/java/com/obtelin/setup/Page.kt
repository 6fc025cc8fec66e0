/*
 * Seven pages, each with a French display label and a short hint; declaration order runs from
 * diagnostic through review to the live run.
 */
package com.obtelin.setup

enum class Page(val label: String, val hint: String) {
    DIAG("Diagnostic", "État du routeur, mode appareil"),
    WAN("Internet", "Port WAN, DHCP / IP fixe / PPPoE"),
    BRIDGE("Pont & ports", "Ports du réseau local, DHCP"),
    ZONE("Wi-Fi & portail", "SSID, sécurité, hotspot"),
    SYSTEM("Système & sécurité", "Nom, heure, protections"),
    REVIEW("Récapitulatif", "Vérifier avant d'appliquer"),
    RUN("Configuration", "Suivi en direct + rapport"),
}
