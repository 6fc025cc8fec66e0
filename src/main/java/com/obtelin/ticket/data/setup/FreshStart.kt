/*
 * Where the PC sits on the router, before a setup rebuilds its network.
 */
package com.obtelin.ticket.data.setup

import com.obtelin.ticket.data.routeros.RouterOsClient

object FreshStart {
    /**
     * Port du routeur par lequel le PC arrive : table des hôtes du pont par sa MAC, sinon l'ARP par son
     * IP (puis les hôtes du pont par la MAC trouvée), sinon les clients Wi-Fi ; null si introuvable.
     */
    suspend fun portOf(client: RouterOsClient, mac: String?, ip: String?): String? {
        val hosts = client.listTable("/interface/bridge/host").getOrDefault(emptyList())
        fun hostPort(m: String) = hosts.firstOrNull { it["mac-address"].equals(m, true) }?.let { it["on-interface"] ?: it["interface"] }
        mac?.let { m -> hostPort(m)?.let { return it } }
        val arp = ip?.let { a -> client.listTable("/ip/arp").getOrDefault(emptyList()).firstOrNull { it["address"] == a } }
        val found = mac ?: arp?.get("mac-address")
        found?.let { m -> hostPort(m)?.let { return it } }
        found?.let { m ->
            val reg = client.listTable("/interface/wireless/registration-table").getOrDefault(emptyList()) +
                client.listTable("/interface/wifi/registration-table").getOrDefault(emptyList())
            reg.firstOrNull { it["mac-address"].equals(m, true) }?.get("interface")?.let { return it }
        }
        return arp?.get("interface")?.takeIf { it.isNotBlank() && hosts.none { h -> h["bridge"] == it } }
    }
}
