package com.obtelin.setup

/** A wireless radio: interface name, SSID, band, running state and table. */
data class Radio(
    val name: String,
    val ssid: String,
    val band: String,
    val running: Boolean,
    val table: String,
)
