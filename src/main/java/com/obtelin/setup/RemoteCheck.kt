package com.obtelin.setup

/** Un chequeo del diagnóstico remoto. [fixable]=true si la app lo puede reparar sola. */
data class RemoteCheck(val title: String, val state: RState, val detail: String, val fixable: Boolean = false)
