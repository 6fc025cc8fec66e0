/*
 * Helpers for scanning a local IPv4 network. Addresses convert to and from 32-bit values held in a
 * Long, subnets expand into host lists, and ARP output becomes deduplicated IP/MAC pairs. MAC
 * prefixes and SSH banners flag candidate routers, discovery records are grouped per device, and
 * rank orders the results. All functions are stateless.
 */
package com.obtelin.setup

import com.obtelin.ticket.platform.MndpDevice

object LanKit {

    private val MIKROTIK_OUI = setOf(
        // OUI MikroTik / Routerboard
        "000C42","085531","18FD74","2CC81B","488F5A","48A98A","4C5E0C",
        "64D154","6C3B6B","744D28","789A18","38327A","B869F4","C4AD34",
        "CC2DE0","D401C3","D4CA6D","DC2C6E","E48D8C","F41E57","04F41C"
    )

    fun ipOrNull(s:String): Long? {
        val p=s.trim().split(".")
        if (p.size!=4) return null
        var v=0L
        for (x in p) {
            val n=x.toIntOrNull() ?: return null
            if (n !in 0..255) return null
            v = (v shl 8) or n.toLong()
        }
        return v
    }

    fun ip(s:String):Long = ipOrNull(s) ?: 0L
    fun mask(prefix:Int):Long =
        if (prefix<=0) 0L else ((0xffff_ffffL shl (32-prefix)) and 0xffff_ffffL)
    fun str(v:Long):String = listOf(24,16,8,0).joinToString(".") { ((v shr it) and 255L).toString() }

    fun isVirtual(iface:String): Boolean =
        Regex("(?i)hyper-v|virtualbox|vmware|wsl|vethernet|tap-|tap |wintun|wireguard|openvpn|vpn|npcap|loopback|docker|zerotier|tailscale|hamachi")
            .containsMatchIn(iface)

    /** Dédoublonne l'ARP : au-delà de deux IP pour une même MAC, on ne garde que les deux
     *  plus basses, ou une seule si l'une d'elles est préférée (celle-ci est gardée d'office). */
    fun dedupeArp(arp: List<Pair<String, String>>, preferred: Set<String>): List<Pair<String, String>> =
        arp.groupBy { normMac(it.second) }.values.flatMap { g ->
            when {
                g.size <= 2 -> g
                else -> {
                    // False sorts first, so preferred IPs lead, then lower numeric IPs.
                    val sorted = g.sortedWith(compareBy({ it.first !in preferred }, { ip(it.first) }))
                    sorted.take(if (g.any { it.first in preferred }) 1 else 2)
                }
            }
        }

    fun hosts(net: LocalNet, max:Int=1022):List<String> {
        // Only /22 to /30 are expanded, so at most 1022 hosts.
        if (net.prefix !in 22..30) return emptyList()
        val size = 1L shl (32-net.prefix)
        // Skips the network and broadcast offsets; a /24 yields .1 to .254 minus the own address.
        return (1L until size-1L)
            .asSequence()
            .map { str(net.network + it) }
            .filter { it != net.address }
            .take(max)
            .toList()
    }

    fun normMac(mac:String): String = mac.uppercase().filter { it.isLetterOrDigit() }

    fun isMikrotikMac(mac:String): Boolean {
        val m = normMac(mac)
        // Compares the first six hex digits against the OUI set.
        return m.length==12 && MIKROTIK_OUI.contains(m.take(6))
    }

    /**
     * Expects a dotted IP then a six-byte MAC at line start; drops broadcast, multicast and .255
     * entries.
     */
    fun parseArp(out:String): List<Pair<String,String>> =
        Regex("""^\s*(\d{1,3}(?:\.\d{1,3}){3})\s+([0-9a-fA-F]{2}(?:[-:][0-9a-fA-F]{2}){5})\s""",
            RegexOption.MULTILINE)
            .findAll(out)
            .map { m -> m.groupValues[1] to m.groupValues[2].uppercase().replace('-',':') }
            .distinct()
            .filter { (ip,mac) ->
                !mac.startsWith("FF:FF") && !mac.startsWith("01:00:5E") && !ip.endsWith(".255")
            }
            .toList()

    fun isRouterOsBanner(b:String): Boolean =
        b.startsWith("SSH-") && b.contains("ROSSSH", ignoreCase = true)

    /** Regroupe les équipements découverts par MNDP. Multi-interface = plusieurs IP pour le même
     *  identifiant logiciel. On garde l'IP du sous-réseau local comme principale. */
    fun groupMndp(devs: List<MndpDevice>, nets: List<LocalNet>): List<Pair<MndpDevice, List<String>>> =
        devs.filter { it.ip.isNotBlank() && it.ip != "0.0.0.0" || it.mac.isNotBlank() }
            .groupBy { if (it.softwareId.isNotBlank()) it.softwareId else if (it.identity.isNotBlank()) "${it.identity}|${it.board}" else it.mac }
            .values
            .map { group ->
                val primary = group.sortedWith(compareBy({ d -> nets.none { it.contains(d.ip) } }, { d -> d.ip.isBlank() || d.ip=="0.0.0.0" })).first()
                primary to group.map { it.ip }.filter { it.isNotBlank() && it!="0.0.0.0" && it!=primary.ip }.distinct()
            }

    /**
     * Each key negates a flag so true entries sort first; ties end on numeric IP.
     */
    fun rank(list:List<FoundRouter>): List<FoundRouter> =
        list.sortedWith(
            compareBy<FoundRouter>(
                { !it.mikrotik },                      // MikroTik AVANT tout
                { !it.inSubnet },                      // puis même sous-réseau
                { !it.apiOpen && !it.apiSslOpen },     // puis API ouverte
                { !it.sshOpen },
                { !it.sources.contains("MNDP") },      // puis vu par MNDP
                { ip(it.ip) }
            )
        )
}
