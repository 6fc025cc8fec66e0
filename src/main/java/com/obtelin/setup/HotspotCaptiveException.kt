package com.obtelin.setup

/**
 * Levée quand ce PC est derrière le portail captif du routeur : [loginUrl] est la page de connexion,
 * [bypassCommand] la commande qui l'autorise.
 */
class HotspotCaptiveException(message: String, val loginUrl: String, val bypassCommand: String, val scan: PortScan) :
    Exception(message)
