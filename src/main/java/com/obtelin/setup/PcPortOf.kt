package com.obtelin.setup

import com.obtelin.ticket.data.setup.FreshStart

/**
 * Port du routeur par lequel le PC est connecté, d'après [FreshStart.portOf] avec la MAC
 * locale vers [host] et l'adresse du PC.
 */
internal suspend fun SetupEngine.pcPort(
    host: String,
): String? =
    FreshStart.portOf(
        client,
        localMacFor(host),
        pcAddressFor(this, host),
    )
