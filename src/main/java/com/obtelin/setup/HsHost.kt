package com.obtelin.setup

/** Hôte du hotspot. */
data class HsHost(
    val mac: String,
    val address: String,
    val name: String,
    val authorized: Boolean,
    val bypassed: Boolean,
    val iface: String,
)
