/*
 * The LAN devices as the router sees them. build merges the tables of TABLES into one LanDevice
 * per MAC: address from ARP (else the lease, the hotspot, the neighbour), name from the neighbour's
 * identity (else the lease), port from the bridge hosts, kind ROUTER for a discovery
 * neighbour, access and group from the ip-binding (comment `jpc @group`), else from the hotspot.
 * The other helpers group devices by port, tie clients to an equipment's group and name them.
 */
package com.obtelin.setup

/** Appareils du réseau local : fusion des tables du routeur, groupes et noms affichés. */
object DeviceKit {
    /** Les tables que lit [build]. */
    val TABLES = listOf("/ip/arp", "/ip/dhcp-server/lease", "/interface/bridge/host", "/ip/neighbor",
        "/ip/hotspot/ip-binding", "/ip/hotspot/active", "/ip/hotspot/host")

    /** Un appareil par MAC, dans l'ordre où les tables les révèlent. */
    fun build(t: Map<String, List<Map<String, String>>>): List<LanDevice> {
        fun mac(r: Map<String, String>) = r["mac-address"].orEmpty().uppercase().replace('-', ':')
        // The router's own MACs (bridge hosts marked local) and rows without a MAC are left out.
        fun by(p: String) = t[p].orEmpty().filter { mac(it).isNotBlank() && it["local"] != "true" }.associateBy(::mac)
        val arp = by("/ip/arp"); val lease = by("/ip/dhcp-server/lease"); val host = by("/interface/bridge/host")
        val nb = by("/ip/neighbor"); val bind = by("/ip/hotspot/ip-binding").filterValues { it["disabled"] != "true" }
        val active = by("/ip/hotspot/active"); val hs = by("/ip/hotspot/host")
        return (arp.keys + lease.keys + host.keys + nb.keys + bind.keys + active.keys + hs.keys).map { m ->
            val b = bind[m]; val n = nb[m]
            fun first(vararg v: String?) = v.firstOrNull { !it.isNullOrBlank() }.orEmpty()
            LanDevice(
                mac = m,
                ip = first(arp[m]?.get("address"), lease[m]?.get("address"), active[m]?.get("address"), hs[m]?.get("address"), n?.get("address")),
                name = first(n?.get("identity"), lease[m]?.get("host-name"), lease[m]?.get("comment")),
                port = first(host[m]?.get("on-interface"), n?.get("interface")?.substringBefore(','), arp[m]?.get("interface")),
                vendor = if (LanKit.isMikrotikMac(m)) "MikroTik" else n?.get("platform").orEmpty(),
                kind = if (n != null) DeviceKind.ROUTER else DeviceKind.CLIENT,
                access = when {
                    b?.get("type") == "bypassed" || hs[m]?.get("bypassed") == "true" -> DeviceAccess.BYPASSED
                    b?.get("type") == "blocked" -> DeviceAccess.BLOCKED
                    active[m] != null || hs[m]?.get("authorized") == "true" -> DeviceAccess.CONNECTED
                    hs[m] != null || b != null -> DeviceAccess.PORTAL
                    else -> DeviceAccess.UNKNOWN
                },
                group = Regex("^jpc @(\\S+)").find(b?.get("comment").orEmpty())?.groupValues?.get(1)?.let(::cleanGroup).orEmpty(),
                seenBy = listOfNotNull("ARP".takeIf { m in arp }, "DHCP".takeIf { m in lease }, "pont".takeIf { m in host },
                    n?.let { "voisin ${first(it["platform"])} ${first(it["board"])}".trim() },
                    "hotspot".takeIf { m in active || m in hs }).joinToString(" · "),
                bindingId = b?.get(".id"),
            )
        }
    }

    /** Appareils regroupés par port, ports triés par nom. */
    fun byPort(devices: List<LanDevice>): List<PortGroup> =
        devices.groupBy { it.port }.map { (p, ds) -> PortGroup(p, ds) }.sortedBy { it.port }

    /** Groupe d'un équipement : celui de sa liaison, sinon son nom, sinon sa MAC (jamais vide). */
    fun equipmentGroup(eq: LanDevice): String = cleanGroup(eq.group.ifBlank { eq.name }).ifBlank { cleanGroup(eq.mac) }

    /** Les appareils rattachés à l'équipement : ceux de son groupe, lui excepté. */
    fun attached(eq: LanDevice, devices: List<LanDevice>): List<LanDevice> =
        devices.filter { it.mac != eq.mac && it.group.isNotBlank() && cleanGroup(it.group) == equipmentGroup(eq) }

    /** Nom affiché : le surnom donné sur ce PC, sinon le nom vu par le routeur, sinon la MAC. */
    fun display(d: LanDevice): String = DeviceNames.all()[d.mac.uppercase()] ?: d.name.ifBlank { d.mac }

    /**
     * A group as it can sit in a binding comment (`jpc @kids`) and a queue name: spaces become
     * dashes, and only the characters addBinding keeps in a note remain, so "Salle 2" is "Salle-2".
     */
    fun cleanGroup(g: String): String = g.trim().replace(Regex("\\s+"), "-").replace(Regex("[^A-Za-z0-9_.-]"), "").take(32)
}
