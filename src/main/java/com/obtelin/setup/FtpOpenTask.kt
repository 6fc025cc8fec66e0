/*
 * Opens an FTP session with the config's host and credentials, with the port passed in separately.
 */
package com.obtelin.setup

import com.obtelin.ticket.domain.model.RouterConfig

/**
 * Ouvre une session FTP vers le routeur.
 */
internal class FtpOpenTask(
    private val cfg: RouterConfig,
    private val port: Int,
) {
    suspend operator fun invoke(): FtpSession =
        FtpSession.open(cfg.host, port, cfg.username, cfg.password)
}
