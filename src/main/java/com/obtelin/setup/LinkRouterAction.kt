/*
 * Binds the connected router to a fleet entry and updates the engine and shared state to match.
 * The fleet cache and LAN host are written on the IO dispatcher.
 */
package com.obtelin.setup

import com.obtelin.ticket.data.setup.RouterAutoSetup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Links the connected router to the fleet entry [id]: reloads and caches the fleet, selects the
 * matching entry (or a new one named after the audited identity), marks the match as by serial
 * and remembers the router's LAN host.
 */
class LinkRouterAction(private val fleet: FleetService, private val account: CloudAccount, private val id: String, private val engine: SetupEngine, private val audit: androidx.compose.runtime.MutableState<RouterAutoSetup.Audit?>,
    private val activeFleet: androidx.compose.runtime.MutableState<FleetRouter?>, private val linkMatch: androidx.compose.runtime.MutableState<RouterIdentityKit.Match?>
) {
    suspend operator fun invoke() {
        // A load failure gives null, which skips caching and falls back to a new entry below.
        val list = fleet.load(FleetStore.cached(account.lastEmail)).getOrNull()
        list?.let { withContext(Dispatchers.IO) { SaveFleetBlock(account, list).run() } }
        // If "r1" is absent, the entry becomes FleetRouter("r1", identity), or has an empty name
        // when no audit is loaded.
        val item = list?.firstOrNull { it.id == id } ?: FleetRouter(id,  audit.value?.identity ?: "")
        setActiveFleet(activeFleet, item)
        setLinkMatch(linkMatch, RouterIdentityKit.Match.SERIAL)
        engine.setFleetId(id)
        // Skipped when the engine has no config or no host.
        engine.config?.host?.let { host -> withContext(Dispatchers.IO) { RememberLanAction(id, host).invoke() } }
    }
}
