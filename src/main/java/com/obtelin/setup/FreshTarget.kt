package com.obtelin.setup

/**
 * Datos del router a provisionar: credenciales, puerto, MACs, número de serie y host anterior.
 */
data class FreshTarget(
    val user: String,
    val password: String,
    val port: Int,
    val macs: Set<String>,
    val serial: String,
    val oldHost: String,
)
