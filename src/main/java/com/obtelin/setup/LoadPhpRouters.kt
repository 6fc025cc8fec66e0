/*
 * Maps the account's router listing into fleet routers, returning null rather than a list when the
 * listing call fails.
 */
package com.obtelin.setup

internal suspend fun FleetService.loadPhpRouters(): List<FleetRouter>? =
    account.routers().getOrNull()?.map { r ->
        FleetRouter(
            id = "php-" + r.router.id.ifBlank { r.router.name },
            name = r.router.name,
            tunnelIp = r.router.tunnelIp,
            serverOnline = r.router.online,
            vpsHost = r.host,
            apiPort = r.apiPort,
            winboxPort = r.winboxPort,
            sshPort = r.sshPort,
            webPort = r.router.remoteWebPort,
            localHost = r.router.localHost,
        )
    }
