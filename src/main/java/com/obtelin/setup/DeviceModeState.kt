package com.obtelin.setup

/** État du mode réseau d'un appareil + ses drapeaux de fonctionnalités. */
data class DeviceModeState(
    val mode: String,
    val features: Map<String, Boolean>,
    val supported: Boolean,
    val pending: Boolean,
)
