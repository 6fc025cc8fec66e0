/*
 * Fetches the saved credential pair for a router by its id.
 */
package com.obtelin.setup

internal fun FleetService.loadCredentials(router: FleetRouter): Pair<String, String> {
    val saved = FleetStore.credentials(router.id) ?: return "admin" to ""
    return saved.first to saved.second
}
