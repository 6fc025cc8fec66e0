/*
 * Reads who a router is (serial, model, board, MACs, software id, identity, firmware, version) into
 * a RouterFingerprint; each table that cannot be read leaves its fields empty.
 */
package com.obtelin.setup

import com.obtelin.ticket.data.routeros.RouterOsClient

object RouterIdentityKit {
    /** Comment le routeur connecté a été rapproché d'une entrée de la flotte. */
    enum class Match { SERIAL }

    suspend fun read(client: RouterOsClient): RouterFingerprint {
        suspend fun row(p: String) = client.listTable(p).getOrNull()?.firstOrNull().orEmpty()
        val rb = row("/system/routerboard")
        val res = row("/system/resource")
        return RouterFingerprint(
            serial = rb["serial-number"].orEmpty(),
            model = rb["model"].orEmpty(),
            board = res["board-name"].orEmpty(),
            macs = client.listTable("/interface/ethernet").getOrNull().orEmpty()
                .mapNotNull { it["mac-address"]?.let(LanKit::normMac)?.ifBlank { null } }.toSet(),
            softwareId = row("/system/license")["software-id"].orEmpty(),
            identity = row("/system/identity")["name"].orEmpty(),
            firmware = rb["current-firmware"].orEmpty(),
            version = res["version"].orEmpty().substringBefore(' '),
        )
    }
}
