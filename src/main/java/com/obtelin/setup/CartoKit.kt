/*
 * Builds a network diagram as positioned nodes, links and surrounding boxes, and exports the
 * devices as a CSV inventory. layout asks DeviceKit.byPort for the port groups and filters each
 * group's equipment and directly plugged devices through keep. It stacks the kept blocks
 * vertically inside a column as wide as its widest block, and places columns left to right. The
 * router node is added last, because its centring needs the total width, which is known only after
 * every column is placed.
 */
package com.obtelin.setup

/**
 * Schéma visuel du réseau : le routeur en haut, une colonne par port, puis
 * pour chaque port ses équipements (ou un groupe « branchés directement »)
 * suivis d'une grille de clients.
 */
object CartoKit {
    const val ROUTER_W = 220f
    const val ROUTER_H = 120f
    const val PORT_W = 170f
    const val PORT_H = 62f
    const val EQ_W = 190f
    const val EQ_H = 104f
    const val GROUP_H = 34f
    const val CHIP_W = 168f
    const val CHIP_H = 46f
    const val GAP = 18f
    const val COL_GAP = 56f
    const val MARGIN = 48f
    private const val PORT_Y = 258f

    /** Nombre de colonnes de la grille de clients, borné entre 1 et 7. */
    fun columns(n: Int): Int =
        if (n <= 0) 1 else Math.ceil(Math.sqrt(n / 1.8)).toInt().coerceIn(1, 7)

    /**
     * The online predicate is consulted only for ONLINE and OFFLINE, and EQUIPMENT keeps only
     * devices of kind ROUTER.
     */
    fun keep(d: LanDevice, f: CFilter,
             online: (LanDevice) -> Boolean): Boolean = when (f) {
        CFilter.ALL       -> true
        CFilter.EQUIPMENT -> d.kind == DeviceKind.ROUTER
        CFilter.ONLINE    -> online(d)
        CFilter.OFFLINE   -> !online(d)
        CFilter.FREE      -> d.access == DeviceAccess.BYPASSED
        CFilter.BLOCKED   -> d.access == DeviceAccess.BLOCKED
    }

    fun layout(
        identity: String,
        board: String,
        devices: List<LanDevice>,
        filter: CFilter = CFilter.ALL,
        online: (LanDevice) -> Boolean = { true },
    ): Carto {
        val nodes = mutableListOf<CNode>()
        val links = mutableListOf<CLink>()
        val boxes = mutableListOf<CBox>()

        // Une colonne PAR PORT, ne chevauche jamais ses voisines.
        var x = MARGIN
        // Starting at the bottom of the port row means a layout with no kept port still gets a
        // height of PORT_Y + PORT_H + MARGIN.
        var bottom = PORT_Y + PORT_H
        DeviceKit.byPort(devices).forEach { pg ->
            // Équipements retenus : directement ou via un de leurs appareils attachés.
            val eqs = pg.routers.filter { r ->
                keep(r, filter, online) ||
                    DeviceKit.attached(r, devices).any { c -> keep(c, filter, online) }
            }
            // Devices whose group belongs to an equipment on this port are drawn under that
            // equipment, so they are left out of the direct list to avoid drawing them twice.
            val inGroups = pg.routers.map { DeviceKit.equipmentGroup(it) }.toSet()
            val direct = pg.devices.filter { it.kind != DeviceKind.ROUTER &&
                it.group !in inGroups && keep(it, filter, online) }
            // A port with nothing kept is skipped and takes up no horizontal space.
            if (eqs.isEmpty() && direct.isEmpty()) return@forEach

            data class Block(val head: LanDevice?, val clients: List<LanDevice>)
            val blocks = eqs.map { e ->
                Block(e, DeviceKit.attached(e, devices).filter { c -> keep(c, filter, online) })
            } + if (direct.isNotEmpty()) listOf(Block(null, direct)) else emptyList()

            // The width is the largest of the port box, the block head (EQ_W, or 240 for the
            // direct group) and the client grid. For example, 5 clients give 2 grid columns, so 2
            // × 176 − 8 = 344.
            val colW = maxOf(PORT_W,
                blocks.maxOf { b ->
                    maxOf(if (b.head != null) EQ_W else 240f,
                        columns(b.clients.size) * (CHIP_W + 8f) - 8f)
                })

            val portId = "port:${pg.port}"
            nodes += CNode(portId, CKind.PORT,
                x + (colW - PORT_W) / 2, PORT_Y, PORT_W, PORT_H,
                pg.port.ifBlank { "?" },
                if (pg.shared) "switch · ${pg.devices.size} appareils" else "${pg.devices.size} appareil",
                pg.port)
            links += CLink("router", portId, pg.port, null)

            // The first block starts 54 units below the port box, which leaves vertical room for
            // the port link.
            var y = PORT_Y + PORT_H + 54f
            blocks.forEach { b ->
                val top = y
                if (b.head != null) {
                    val id = "eq:${b.head.mac}"
                    nodes += CNode(id, CKind.EQUIPMENT,
                        x + (colW - EQ_W) / 2, y, EQ_W, EQ_H,
                        DeviceKit.display(b.head), EquipmentKit.model(b.head),
                        pg.port, b.head, b.clients)
                    links += CLink(portId, id, pg.port, b.head.access)
                    y += EQ_H + 12f
                } else {
                    // En-tête du groupe des appareils branchés directement sur le port.
                    val id = "grp:${pg.port}"
                    nodes += CNode(id, CKind.GROUP,
                        x, y, colW, GROUP_H,
                        "${b.clients.size} appareil(s) branché(s) directement", "",
                        pg.port, null, b.clients)
                    links += CLink(portId, id, pg.port, null)
                    y += GROUP_H + 8f
                }
                val cols = columns(b.clients.size)
                val gridW = cols * (CHIP_W + 8f) - 8f
                // The grid is centred in the column, so a grid narrower than colW gets equal
                // margins on both sides.
                val gx = x + (colW - gridW) / 2
                // En ligne d'abord, puis par nom.
                b.clients.sortedWith(
                    compareBy({ !online(it) }, { DeviceKit.display(it).lowercase() })
                ).forEachIndexed { i, c ->
                    nodes += CNode("cl:${c.mac}", CKind.CLIENT,
                        gx + i % cols * (CHIP_W + 8f), y + i / cols * (CHIP_H + 8f),
                        CHIP_W, CHIP_H, DeviceKit.display(c), c.ip,
                        pg.port, c)
                }
                // This is an integer ceiling. For example, 5 clients in 2 columns need 3 rows.
                val rows = if (b.clients.isEmpty()) 0
                    else (b.clients.size + cols - 1) / cols
                y += rows * (CHIP_H + 8f)
                // Boîte entourant le bloc, avec l'accès de l'équipement.
                boxes += CBox(x - 10f, top - 10f,
                    colW + 20f, y - top + 12f, b.head?.access)
                y += 32f
            }
            bottom = maxOf(bottom, y)
            x += colW + COL_GAP
        }

        // The trailing COL_GAP left by the last column is replaced by MARGIN, and the width never
        // drops below the router plus two margins.
        val width = maxOf(x - COL_GAP + MARGIN, ROUTER_W + 2 * MARGIN)
        nodes += CNode("router", CKind.ROUTER, (width - ROUTER_W) / 2, MARGIN, ROUTER_W, ROUTER_H,
            identity.ifBlank { "Routeur" }, board, "")
        return Carto(nodes, links, boxes, width, bottom + MARGIN)
    }

    /** Inventaire CSV : un appareil par ligne, trié par port puis par nom, BOM en tête. */
    fun csv(devices: List<LanDevice>,
            online: (LanDevice) -> Boolean): String {
        // Every field is quoted, with inner quotes doubled, so semicolons and quotes inside values
        // stay within one cell.
        fun q(v: String) = "\"" + v.replace("\"", "\"\"") + "\""
        val head = listOf("Nom","Adresse IP","Adresse MAC","Port","Marque / système",
            "Type","Accès","Groupe","Présent","Vu par")
        val rows = devices.sortedWith(compareBy<LanDevice>(
            { it.port }, { DeviceKit.display(it).lowercase() }))
        .map { d -> listOf(DeviceKit.display(d), d.ip, d.mac, d.port, d.vendor,
            d.kind.label, d.access.label, d.group, if (online(d)) "oui" else "non",
            d.seenBy) }
        // The rows use semicolons as separators and CRLF as line endings, with the byte-order mark
        // placed before the header.
        return "\uFEFF" + (listOf(head) + rows)
            .joinToString("\r\n") { r -> r.joinToString(";") { q(it) } }
    }
}
