/*
 * Stores a router's VPS username and password in FleetStore under the router's id.
 */
package com.obtelin.setup

import com.obtelin.ticket.data.cloud.VpsCredentials

internal fun FleetService.saveCredentials(router: FleetRouter, credentials: VpsCredentials) {
    FleetStore.saveCredentials(router.id, credentials.username, credentials.password)
}
