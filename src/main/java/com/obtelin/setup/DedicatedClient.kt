package com.obtelin.setup

/** Client à débit dédié : débit, minimum garanti (%) et bypass portail par défaut. */
data class DedicatedClient(
    val name: String,
    val target: String,
    val rate: String,
    val guaranteedPercent: Int = 50,
    val bypassPortal: Boolean = true,
)
