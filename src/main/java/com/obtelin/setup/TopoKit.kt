/*
 * Computes the network-tree view from data collected elsewhere, holding no state between calls.
 * ARP entries are reduced to the set of present MACs. Two TopoLive snapshots give per-port bit
 * rates, which level() turns into a link thickness. layout() builds the nodes and edges for each
 * port with the router centred above them, and search() finds the nodes and clients that match a
 * query. Callers of rate() must keep the previous snapshot themselves; the remaining helpers parse
 * and format the router's clock and build a script that undoes a stamp.
 */
package com.obtelin.setup

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Logique pure du générateur d'arbre : les données sont récoltées ailleurs, ce kit calcule. */
object TopoKit {

    /** MAC encore PRÉSENTES dans la table ARP : présence réelle d'un appareil. */
    fun present(arp: List<Map<String, String>>): Set<String> =
        arp
            .filter {
                val st = it["status"]
                // A non-empty status decides on its own. Only entries without one fall back to the
                // complete flag, or to invalid=false together with dynamic=true.
                if (!st.isNullOrEmpty()) st in setOf("reachable", "delay", "probe", "permanent")
                else it["complete"] == "true" || (it["invalid"] == "false" && it["dynamic"] == "true")
            }
            .mapNotNull { it["mac-address"]?.uppercase()?.replace('-', ':') }
            .toSet()

    /** Débits (bits/s) d'un port entre deux relevés. Compteurs absents/remis à zéro → 0. */
    fun rate(prev: TopoLive?, cur: TopoLive, port: String): Pair<Long, Long> {
        // If the port is missing from either snapshot, including when there is no previous
        // snapshot at all, both rates are 0.
        val p = prev?.ports?.get(port) ?: return 0L to 0L
        val c = cur.ports[port] ?: return 0L to 0L
        // The interval is clamped to at least 1 so the division below can never be by zero.
        val dt = (cur.at - prev.at).coerceAtLeast(1L)
        // The factor 8000 turns a byte delta over a millisecond interval into bits per second:
        // 1000 bytes over 500 gives 16000. A counter that went down, for example after a reset,
        // gives 0 instead of a negative rate.
        fun r(a: Long, b: Long) = if (b >= a) (b - a) * 8000 / dt else 0L
        return r(p.rx, c.rx) to r(p.tx, c.tx)
    }

    /** Nœuds/clients correspondant à la recherche (nom affiché, nom, IP, MAC, fabricant, port).
     *  Pour un nœud : son appareil + ses clients. */
    fun search(nodes: List<TNode>, q: String): List<Pair<String, String?>> {
        // A blank query trims to an empty string, which every field contains, so every device and
        // client matches.
        val k = q.trim().lowercase()
        fun hit(d: LanDevice) = listOf(DeviceKit.display(d), d.name, d.ip, d.mac, d.vendor, d.port)
            .any { it.lowercase().contains(k) }
        val out = mutableListOf<Pair<String, String?>>()
        for (n in nodes) {
            val dev = n.device
            // A match on the node's own device is reported as the node id with a null client MAC.
            if (dev != null && hit(dev)) out.add(n.id to null)
            // Un nœud PORT sans appareil se cherche par son libellé (nom du port).
            if (dev == null && n.kind == NodeKind.PORT && n.label.lowercase().contains(k)) {
                out.add(n.id to null)
            }
            // Each matching client is reported as a pair of the node id and that client's MAC.
            for (c in n.clients.filter(::hit)) out.add(n.id to c.mac)
        }
        // distinct() drops duplicate node/client pairs before returning.
        return out.distinct()
    }

    /** Débit du lien → épaisseur (0..4). Logarithmique, 0 = trafic négligeable (≤ 2000 bit/s). */
    fun level(bps: Long): Int =
        if (bps <= 2_000L) 0 else (kotlin.math.log10(bps.toDouble()) - 3.3).toInt().coerceIn(1, 4)

    /** Arbre par port :
     *  – une fiche par équipement géré du port ;
     *  – un nœud CLIENTS pour les appareils branchés directement ;
     *  – le nœud PORT, relié au rôteur ;
     *  – un port sans rien à afficher ne produit rien. */
    fun layout(identity: String, board: String, devices: List<LanDevice>): Pair<List<TNode>, List<TEdge>> {
        val nodes = mutableListOf<TNode>()
        val edges = mutableListOf<TEdge>()
        var slot = 0f
        for (pg in DeviceKit.byPort(devices)) {
            // Les appareils d'un groupe d'équipement ne comptent pas comme clients directs.
            val byGroup = pg.routers.map { DeviceKit.equipmentGroup(it) }.toSet()
            val direct = pg.devices.filter {
                it.kind != DeviceKind.ROUTER && it.group !in byGroup
            }
            // Each port takes one column per managed device, plus one shared column when it has
            // direct clients.
            val slots = pg.routers.size + if (direct.isNotEmpty()) 1 else 0
            if (slots == 0) continue                       // rien à afficher sur ce port
            // Première colonne occupée par ce port.
            val firstSlot = slot
            for (eq in pg.routers) {
                val id = "eq:${eq.mac}"
                nodes.add(TNode(id, NodeKind.EQUIPMENT, DeviceKit.display(eq),
                    EquipmentKit.model(eq), eq, pg.port, slot, 2, DeviceKit.attached(eq, devices)))
                edges.add(TEdge("port:${pg.port}", id, eq.access, pg.port))
                slot++
            }
            if (direct.isNotEmpty()) {
                val id = "cl:${pg.port}"
                nodes.add(TNode(id, NodeKind.CLIENTS,
                    "${direct.size} appareil(s)", "branchés directement", null, pg.port, slot, 2, direct))
                edges.add(TEdge("port:${pg.port}", id, null, pg.port))
                slot++
            }
            // Le port lui-même, centré sur ses colonnes, puis le lien vers le rôteur.
            // Plusieurs MAC derrière un port → un switch.
            val grouped = pg.devices.size > 1
            // The port is centred over its own columns: starting at column 3 with 3 columns, it
            // sits at 3 + 2/2 = 4.0.
            nodes.add(TNode("port:${pg.port}", NodeKind.PORT, pg.port.ifBlank { "?" },
                if (grouped) "switch · ${pg.devices.size} MAC" else "${pg.devices.size} appareil",
                null, pg.port, firstSlot + (slots - 1) / 2f, 1))
            edges.add(TEdge("router", "port:${pg.port}", null, pg.port))
        }
        // Le rôteur se recentre AU DESSUS du centre du bloc.
        val center = (slot - 1).coerceAtLeast(0f) / 2f
        nodes.add(TNode("router", NodeKind.ROUTER, identity.ifBlank { "Routeur" }, board, null, "", center, 0))
        return nodes to edges
    }

    /** Horloge RouterOS → LocalDateTime. Date « 2026-04-27 » ou « apr/27/2026 », heure « 00:50:00 ». */
    fun routerClock(date: String, time: String): LocalDateTime? = runCatching {
        // An ISO date is parsed directly. Otherwise the first letter is capitalised so
        // "apr/27/2026" fits the English MMM pattern. Any parse failure yields null through
        // runCatching.
        val d = if (Regex("\\d{4}-\\d{2}-\\d{2}").matches(date)) LocalDate.parse(date)
            else LocalDate.parse(date.replaceFirstChar { it.uppercase() },
                DateTimeFormatter.ofPattern("MMM/dd/yyyy", Locale.ENGLISH))
        LocalDateTime.of(d, LocalTime.parse(time))
    }.getOrNull()

    /** Date RouterOS, au format ISO ou « mmm/dd/yyyy ». */
    fun routerDate(t: LocalDateTime, isoStyle: Boolean): String =
        if (isoStyle) t.toLocalDate().toString()
        else t.format(DateTimeFormatter.ofPattern("MMM/dd/yyyy", Locale.ENGLISH)).lowercase()

    /** Script une-ligne qui DÉFAIT le stamp : type=regular sur les bindings de ce client
     *  + suppression du planificateur. */
    fun revertScript(group: String, task: String): String {
        val g = DeviceKit.cleanGroup(group)
        // The script compares the first tag.length + 1 characters with the tag plus a space. For
        // "jpc @kids" (9 characters) it checks 10, so "jpc @kids2" fails and "jpc @kids x"
        // matches.
        val tag = "jpc @$g"   // jamais la tolérance de groupe : « kids » ne touche PAS « kids2 »
        // ¤ = placeholder remplacé par $ une fois le script construit.
        return ":foreach b in=[/ip hotspot ip-binding find] do={:local c [/ip hotspot ip-binding get ¤b comment]; :if (¤c=\"$tag\" || [:pick ¤c 0 ${tag.length + 1}]=\"$tag \") do={/ip hotspot ip-binding set ¤b type=regular}}; /system scheduler remove [find name=\"$task\"]"
            .replace("¤", "$")
    }
}
