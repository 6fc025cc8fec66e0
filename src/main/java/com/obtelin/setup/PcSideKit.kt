/*
 * Works out where the PC sits relative to the router from an audit of its ports and WAN networks,
 * then turns that position into a title and detail for the user. Call side() first and pass its
 * result to explain().
 */
package com.obtelin.setup

import com.obtelin.ticket.data.setup.RouterAutoSetup

/** Analyse de l'emplacement du PC par rapport au routeur — pour expliquer ce qui va se passer AVANT la chute réseau. */
object PcSideKit {

    fun side(a: RouterAutoSetup.Audit, pcPort: String?, pcIp: String?): PcSide {
        // The WAN port is the bridge port if there is one; otherwise it is the WAN interface name,
        // but only when that name is among the audited ports.
        val wanPort = a.wanBridgePort ?: a.wan?.takeIf { w -> a.ports.any { it.name == w } }
        val inWanNet = pcIp != null && a.wanNetworks.any { cidr ->
            cidr.substringBefore('/').substringBeforeLast('.') == pcIp.substringBeforeLast('.')
        }
        // Order matters: a port match on WAN comes first, and the wireless check comes before the
        // generic cable case. The subnet test alone decides only when the port is unknown.
        return when {
            pcPort != null && pcPort == wanPort -> PcSide.INTERNET_SIDE
            a.wanBridge != null && inWanNet && pcPort == null -> PcSide.INTERNET_SIDE
            pcPort != null && a.ports.any { it.name == pcPort && it.isWireless } -> PcSide.ROUTER_WIFI
            pcPort != null -> PcSide.LAN_CABLE
            inWanNet -> PcSide.INTERNET_SIDE
            else -> PcSide.UNKNOWN
        }
    }

    /** Titre + détail expliqués à l'utilisateur, adaptés à son emplacement. */
    fun explain(side: PcSide, pcPort: String?, lan: String, ssid: String): Pair<String, String> = when (side) {
        PcSide.LAN_CABLE -> "🖥 Votre PC est branché sur $pcPort" to
            "Ce port reste dans le réseau des clients. Pendant ~2 min le câble « clignote » (redémarrage) puis votre PC reçoit une nouvelle adresse (${lan.substringBeforeLast('.')}.x). L'application se reconnecte seule."
        PcSide.ROUTER_WIFI -> "📶 Votre PC est connecté au Wi-Fi du routeur" to
            "Le Wi-Fi disparaît ~2 min puis revient sous le nom « $ssid » (ouvert). Si Windows ne s'y reconnecte pas tout seul, choisissez « $ssid » dans la liste des Wi-Fi : l'application reprend automatiquement."
        PcSide.INTERNET_SIDE -> "🛰 Votre PC est sur le réseau du fournisseur (box / Starlink)" to
            "C'est le même réseau que l'arrivée Internet du routeur. Après la reconstruction, le routeur y prend une nouvelle adresse : l'application le retrouve automatiquement par son adresse MAC. Conseil pro : branchez plutôt ce PC sur un port libre du routeur."
        PcSide.UNKNOWN -> "🖥 Position du PC non déterminée" to
            "Après le redémarrage, l'application cherche le routeur sur tout le réseau (MAC, MNDP). Le plus sûr : un câble entre ce PC et un port libre du routeur (pas le port Internet)."
    }
}
