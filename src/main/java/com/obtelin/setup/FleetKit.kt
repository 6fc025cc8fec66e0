/*
 * Pure fleet rules with no Android or network code. They decide whether two router records
 * describe the same device, combine the VPS list, the PHP list and a local cache into one list,
 * export an inventory as semicolon-separated CSV, and turn a router into one line of text and
 * back. sameRouter is the matching key used by both merge and overlay. encode and decode must keep
 * the same field order, because decode reads each field by its position.
 */
package com.obtelin.setup

import com.obtelin.ticket.domain.model.stripCloudAccountSuffix
import java.net.URLDecoder
import java.net.URLEncoder
import kotlin.text.Charsets

// Règles PURES de la flotte, sans Android ni réseau.
object FleetKit {

    // Même routeur si l'IP VPN OU le nom coïncide (après normalisation).
    fun sameRouter(a: FleetRouter, b: FleetRouter): Boolean =
        (a.tunnelIp.isNotBlank() && a.tunnelIp == b.tunnelIp) ||
                (norm(a.name) == norm(b.name) && norm(a.name).isNotBlank())

    /**
     * The cloud-account suffix is stripped, the text is lowercased, and every character outside
     * a-z and 0-9 is dropped, so "Bureau-Paris " and "bureau paris" both give "bureauparis". A
     * name made only of dropped characters normalizes to empty, and sameRouter never matches on an
     * empty name.
     */
    fun norm(n: String): String {
        return stripCloudAccountSuffix(n).lowercase().replace(Regex("[^a-z0-9]"), "")
    }

    /** vps : routeurs VPS ; null = VPS injoignable (repli sur PHP).
     *  Chaque routeur VPS est complété champ par champ depuis son équivalent
     *  PHP (voir sameRouter) quand sa valeur est vide ou nulle ; l'état en
     *  ligne vaut vrai si l'une des deux sources le dit. */
    fun merge(vps: List<FleetRouter>?, php: List<FleetRouter>?): List<FleetRouter> {
        // With no VPS list, the PHP list is returned as it is, with no merging; if both lists are
        // null the result is empty.
        if (vps == null) return php ?: emptyList()
        val phpRouters = php ?: emptyList()

        return vps.map { v ->
            val p = phpRouters.firstOrNull { sameRouter(v, it) }

            // A VPS router with no PHP twin is kept unchanged, and PHP-only routers never reach
            // the result because only the VPS list is mapped.
            if (p == null) return@map v

            // A port counts as missing when it is zero or negative: a VPS apiPort of 0 with a PHP
            // value of 8080 gives 8080, and -1 falls back the same way.
            v.copy(
                serverOnline = v.serverOnline || p.serverOnline,
                vpsHost = v.vpsHost.ifBlank { p.vpsHost },
                apiPort = v.apiPort.takeIf { it > 0 } ?: p.apiPort,
                winboxPort = v.winboxPort.takeIf { it > 0 } ?: p.winboxPort,
                sshPort = v.sshPort.takeIf { it > 0 } ?: p.sshPort,
                webPort = v.webPort.takeIf { it > 0 } ?: p.webPort,
                localHost = v.localHost.ifBlank { p.localHost }
            )
        }
    }

    // Cache + PHP : le cache garde ses données et son lieu (complété par PHP
    // s'il est vide) ; PHP fournit l'état en ligne (hors ligne si absent).
    fun overlay(cached: List<FleetRouter>, php: List<FleetRouter>): List<FleetRouter> = cached.map { c ->
        val p = php.firstOrNull { sameRouter(c, it) }

        // The online state comes only from PHP, so a cached router with no PHP match is shown
        // offline even if the cache marked it online.
        c.copy(
            serverOnline = p?.serverOnline ?: false,
            localHost = c.localHost.ifBlank { p?.localHost ?: "" }
        )
    }

    // Inventaire de la flotte en CSV (séparateur ;). Un champ contenant
    // ; " ou saut de ligne est entre guillemets.
    fun inventoryCsv(
        routers: List<FleetRouter>,
        reach: Map<String, Reach>,
        live: Map<String, LiveInfo>,
        fps: Map<String, RouterFingerprint>
    ): String {
        val head = listOf(
            "Nom",
            "Modèle",
            "Numéro de série",
            "RouterOS",
            "Firmware",
            "Adresse LAN",
            "Accès distant",
            "État",
            "Clients connectés",
            "MAC",
            "Propriétaire"
        )

        val rows = routers.map { r ->
            val f = fps[r.id]
            val l = live[r.id]
            val rr = reach[r.id]

            // The model prefers a non-blank fingerprint model, then the live board, then the
            // fingerprint board, and is empty when none is present.
            val board = f?.model?.takeIf { it.isNotBlank() } ?: l?.board ?: f?.board ?: ""
            val serial = f?.serial ?: ""
            // The live version wins; otherwise the stored rosVersion is used, and the fingerprint
            // version only when that is blank. Only the text before the first space is written.
            val version = l?.version ?: r.rosVersion.ifBlank { f?.version ?: "" }
            val firmware = f?.firmware ?: ""
            // The LAN address from reach is used only when the router was reached locally;
            // otherwise the stored localHost is written.
            val lan = rr?.takeIf { it.local }?.lanHost ?: r.localHost
            val api = r.endpoints().api ?: "non installé"
            val path = rr?.path ?: "inconnu"
            val sessions = l?.sessions?.toString() ?: ""
            val macs = f?.macs?.sorted()?.joinToString(" ") ?: ""
            val owner = r.owner.ifBlank { if (r.shared) "partagé" else "moi" }

            listOf(
                r.label,
                board,
                serial,
                version.substringBefore(' '),
                firmware,
                lan,
                api,
                path,
                sessions,
                macs,
                owner
            )
        }

        // The header and the rows are joined with CRLF, and every cell goes through csvField.
        return (listOf(head) + rows).joinToString("\r\n") { row -> row.joinToString(";") { csvField(it) } }
    }

    private fun csvField(v: String): String {
        // A field is quoted only when it contains ;, " or \n, and inner quotes are doubled, so a"b
        // becomes "a""b".
        val needsQuote = v.any { it == ';' || it == '"' || it == '\n' }

        return if (!needsQuote) {
            v
        } else {
            "\"" + v.replace("\"", "\"\"") + "\""
        }
    }

    // ── Codec ligne à ligne d'un routeur ──
    // Champs URL-encodés joints par `|`. Les trois derniers (localHost, board,
    // externalKey) sont facultatifs au décodage.

    private fun enc(v: String) = URLEncoder.encode(v, Charsets.UTF_8)

    private fun dec(v: String) = URLDecoder.decode(v, Charsets.UTF_8)

    /**
     * URL encoding turns any | inside a field into %7C, so the split in decode cannot cut a field
     * in two.
     */
    fun encode(r: FleetRouter): String = listOf(
        r.id,
        r.name,
        r.tunnelIp,
        r.serverOnline.toString(),
        r.access,
        r.owner,
        r.vpsHost,
        r.apiPort.toString(),
        r.winboxPort.toString(),
        r.sshPort.toString(),
        r.webPort.toString(),
        r.rosVersion,
        r.lastSeen,
        r.transport,
        r.localHost,
        r.board,
        r.externalKey
    ).joinToString("|") { enc(it) }

    /** null = ligne illisible. */
    fun decode(line: String): FleetRouter? = try {
        // Fields 0 to 13 are required: a shorter line or a non-numeric port throws and is caught.
        // toBoolean gives false for anything but "true", in any case.
        val f = line.split("|").map { dec(it) }

        FleetRouter(
            id = f[0],
            name = f[1],
            tunnelIp = f[2],
            serverOnline = f[3].toBoolean(),
            access = f[4],
            owner = f[5],
            vpsHost = f[6],
            apiPort = f[7].toInt(),
            winboxPort = f[8].toInt(),
            sshPort = f[9].toInt(),
            webPort = f[10].toInt(),
            rosVersion = f[11],
            lastSeen = f[12],
            transport = f[13],
            localHost = f.getOrElse(14) { "" },
            board = f.getOrElse(15) { "" },
            externalKey = f.getOrElse(16) { "" }
        )
    } catch (e: Throwable) {
        // Any throwable, including a malformed percent escape, makes the whole line unreadable
        // instead of partly filled.
        null
    }
}
