package com.obtelin.setup

/** Un appareil associé en Wi-Fi (table d'enregistrement). */
data class WifiClient(
    val id: String,
    val table: String,     // table source
    val mac: String,
    val iface: String,
    val signal: Int?,      // dBm
    val txRate: String,
    val rxRate: String,
    val uptime: String,
    val bytes: Long,
    val ip: String = "",
    val host: String = "",     // nom de l'appareil
    val hsUser: String = "",   // identifiant hotspot de l'appareil
)
