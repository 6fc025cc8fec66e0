package com.obtelin.setup

/** Un contrôle du diagnostic à distance. [fixable]=true si l'application peut le réparer seule. */
data class RemoteCheck(val title: String, val state: RState, val detail: String, val fixable: Boolean = false)
