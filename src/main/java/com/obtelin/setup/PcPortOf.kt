package com.obtelin.setup

import com.obtelin.ticket.data.setup.FreshStart

/**
 * Puerto del router por el que está conectado el PC, según [FreshStart.portOf] con la MAC
 * local hacia [host] y la dirección del PC.
 */
internal suspend fun SetupEngine.pcPort(
    host: String,
): String? =
    FreshStart.portOf(
        client,
        localMacFor(host),
        pcAddressFor(this, host),
    )
