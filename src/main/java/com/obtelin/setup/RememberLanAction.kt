package com.obtelin.setup

/**
 * Stores the LAN host last used for the fleet router [id].
 */
class RememberLanAction(private val id: String, private val host: String) { suspend operator fun invoke() { FleetStore.rememberLan(id, host) } }
