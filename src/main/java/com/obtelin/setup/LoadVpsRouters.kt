/*
 * Fetches the raw VPS router list, passing the call's Result through unchanged.
 */
package com.obtelin.setup

import com.obtelin.ticket.data.cloud.VpsRouter

internal suspend fun FleetService.listVpsRouters(): Result<List<VpsRouter>> =
    vps.listRouters()
