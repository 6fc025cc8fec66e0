/*
 * Generates batches of unique hotspot ticket codes and tags each batch with a comment. It also
 * reads a ticket's state back from RouterOS comments and on-login markers, and writes tickets out
 * as a printable HTML sheet or a CSV file. codes() calls code() repeatedly and rejects collisions.
 * comment() produces the "vc"/"up" tag that state() and blankVoucher() later recognise as NEW.
 * limits() turns a plan into RouterOS limit attributes, and sheet() output is handed to
 * openSheet(), which saves it under the user's Documents folder and opens it.
 */
package com.obtelin.setup

import com.obtelin.ticket.data.routeros.RouterOsClient
import java.io.File
import java.security.SecureRandom
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/** Tickets temporaires : génération de codes, lecture des commentaires, planches imprimables et CSV. */
object TicketKit {

    /**
     * Shared SecureRandom used both for ticket codes and for the three-digit number in batch
     * comments.
     */
    private val rnd = SecureRandom()
    private const val LETTERS = "abcdefghjkmnpqrstuvwxyz23456789" // pas de 0/o/1/l ambigus

    /** Code alphanumérique ou PIN numérique. Le PIN ne commence jamais par 0. */
    fun code(mode: TicketMode, length: Int): String {
        // Length is clamped, so a request of 2 yields 4 characters and 20 yields 12.
        val len = length.coerceIn(4, 12)
        if (mode == TicketMode.PIN) {
            var s = (1..len).map { ('0' + rnd.nextInt(10)) }.joinToString("")
            // Only the first digit is forced, so "0427" becomes "1427", and a leading 1 is twice
            // as likely as any other leading digit.
            if (s.startsWith("0")) s = "1" + s.drop(1)
            return s
        }
        return (1..len).map { LETTERS[rnd.nextInt(LETTERS.length)] }.joinToString("")
    }

    /** Génère N tickets uniques (contre les existants) pour un lot. */
    fun codes(b: TicketBatch, existing: Set<String>): List<MadeTicket> {
        val out = LinkedHashMap<String, MadeTicket>()
        var guard = 0
        // Stops at the clamped count (1..500) or after count*50 attempts, so fewer tickets than
        // requested come back when codes keep colliding.
        while (out.size < b.count.coerceIn(1, 500) && guard++ < b.count * 50) {
            val u = b.prefix.trim() + code(b.mode, b.length)
            // Collisions are checked on the prefixed name, against both the existing names and the
            // codes already made in this batch.
            if (u in existing || out.containsKey(u)) continue
            // USER mode gets a separate 4-digit PIN as password, while PIN mode reuses the code
            // itself as password.
            val pass = if (b.mode == TicketMode.USER) code(TicketMode.PIN, 4) else u
            out[u] = MadeTicket(u, pass, b.profile)
        }
        return out.values.toList()
    }

    /**
     * A voucher counts as blank when it is NEW, has no password and its comment starts with "vc"
     * in any letter case.
     */
    fun blankVoucher(u: HsUser) = u.state == UserState.NEW && u.password.isBlank() && u.comment.trim().lowercase().startsWith("vc")

    /** Commentaire d'identification d'un lot. */
    fun comment(b: TicketBatch, now: LocalDate = LocalDate.now()): String {
        val tag = if (b.mode == TicketMode.PIN) "vc" else "up"
        // Keeps only letters, digits, space, underscore, dot and hyphen, up to 20 characters, so
        // "Café/été" becomes "Caft".
        val note = b.note.trim().replace(Regex("[^A-Za-z0-9 _.-]"), "").take(20)
        val d = now.format(DateTimeFormatter.ofPattern("MM.dd.yy"))
        // A PIN batch with note "lobby" gives "vc-<100..999>-<MM.dd.yy>-lobby", and a USER batch
        // starts with "up" instead.
        return "$tag-${100 + rnd.nextInt(900)}-$d-$note"
    }

    /** Déduit l'état d'un ticket depuis son commentaire et son drapeau disabled. */
    fun state(comment: String, disabled: Boolean): Pair<UserState, String?> {
        val c = comment.trim()
        return when {
            // Checked first, so a "jpx " comment means EXPIRED even when the disabled flag is set,
            // and the rest of the comment becomes the detail, or null if blank.
            c.startsWith("jpx ") -> UserState.EXPIRED to c.removePrefix("jpx ").trim().ifBlank { null }
            disabled -> UserState.DISABLED to null
            // Batch comments made by comment() land here unless the ticket is disabled.
            c.startsWith("vc") || c.startsWith("up") -> UserState.NEW to null
            // A "yyyy-MM-dd HH:mm:ss" prefix is exactly 19 characters, which are returned as the
            // detail.
            Regex("^\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}").containsMatchIn(c) -> UserState.RUNNING to c.take(19)
            // The "mmm/dd/yyyy HH:mm:ss" form is 20 characters long, hence take(20), and only
            // lowercase month letters match.
            Regex("^[a-z]{3}/\\d{2}/\\d{4} \\d{2}:\\d{2}:\\d{2}").containsMatchIn(c) -> UserState.RUNNING to c.take(20)
            else -> UserState.OTHER to null
        }
    }

    /** Lit le marqueur :put d'un on-login → Pair(3e champ, 2e champ), chaque champ vide devenant null. */
    fun marker(onLogin: String): Pair<String?, String?> {
        // Needs four comma-terminated fields after ':put (",'. The first field may hold only word
        // characters, and the others any text without commas.
        val m = Regex(":put \\(\",(\\w*),([^,]*),([^,]*),([^,]*),").find(onLogin) ?: return null to null
        // The order is swapped: group 3 comes first in the pair and group 2 second.
        return m.groupValues[3].ifBlank { null } to m.groupValues[2].ifBlank { null }
    }

    /** Premier champ du marqueur :put d'un on-login, ou null s'il est absent ou vide. */
    fun markerMode(onLogin: String): String? = Regex(":put \\(\",(\\w*),").find(onLogin)?.groupValues?.get(1)?.ifBlank { null }

    /**
     * Plafonds RouterOS du ticket : durée (limit-uptime) si le forfait est en pause,
     * volume total (limit-bytes-total) si un plafond de données positif est connu.
     */
    fun limits(plan: PlanDraft?, dataMb: Long?, paused: Boolean? = null, validity: String? = null): Map<String, String> {
        val out = mutableMapOf<String, String>()
        // An explicit paused value overrides the plan kind, and with neither the result is false.
        val isPaused = paused ?: (plan?.kind == PlanKind.PAUSED)
        // An explicit validity string is preferred to the plan minutes formatted by
        // RouterOsClient.
        if (isPaused) (validity ?: plan?.let { RouterOsClient.formatDuration(it.minutes) })?.let { out["limit-uptime"] = it }
        (dataMb ?: plan?.dataMb)?.takeIf { it > 0 }?.let { out["limit-bytes-total"] = (it * 1024L * 1024).toString() }
        return out
    }

    // ── Sortie des tickets (imprimables / CSV) ──

    /** Planche imprimable : une carte par ticket. */
    fun sheet(tickets: List<MadeTicket>, d: PortalDesign, domain: String, info: Map<String, HsProfile>, currency: String): String {
        val cards = tickets.joinToString("\n") { t ->
            val p = info[t.profile]
            val meta = listOfNotNull(
                p?.validity?.let { "Durée $it" },
                p?.rate?.takeIf { it.isNotBlank() }?.let { "Vitesse $it" },
                p?.price?.takeIf { it.isNotBlank() && it != "0" }?.let { "$it $currency" }
            ).joinToString(" · ")
            """<div class="c"><div class="b">${esc(d.emoji)} ${esc(d.business.ifBlank { "Wi-Fi" })}</div>
<div class="k">${if (t.single) "Code" else "Utilisateur"}</div><div class="code">${esc(t.user)}</div>
${if (!t.single) """<div class="k">Mot de passe</div><div class="code s">${esc(t.password)}</div>""" else ""}
<div class="m">${esc(t.profile)}${if (meta.isNotBlank()) " · ${esc(meta)}" else ""}</div><div class="u">http://${esc(domain)}</div></div>"""
        }
        // Invalid theme colours fall back to fixed defaults, which go straight into the CSS below.
        val pri = if (PortalKit.isColor(d.primary)) d.primary else "#0EA5E9"
        val sec = if (PortalKit.isColor(d.secondary)) d.secondary else "#2563EB"
        // Four-column grid on A4 pages, where break-inside keeps each card whole and the hint bar
        // is hidden when printing.
        return """<!DOCTYPE html><html lang="fr"><head><meta charset="utf-8"><title>Tickets ${esc(d.business)}</title><style>
@page{size:A4;margin:8mm}body{font-family:Segoe UI,Arial,sans-serif;margin:0}
.g{display:grid;grid-template-columns:repeat(4,1fr);gap:4mm}
.c{border:1.5px dashed #9aa5b1;border-radius:8px;padding:7px 8px;break-inside:avoid;border-top:6px solid $pri}
.b{font-weight:700;font-size:12px;color:$sec}.k{font-size:9px;color:#6b7280;margin-top:4px;text-transform:uppercase;letter-spacing:.5px}
.code{font:700 20px Consolas,monospace;letter-spacing:2px;color:#111}.code.s{font-size:15px}
.m{font-size:9.5px;color:#374151;margin-top:4px}.u{font-size:9px;color:$pri;margin-top:2px}
.bar{padding:10px 0;font-size:13px}@media print{.bar{display:none}}
</style></head><body><div class="bar">${tickets.size} ticket(s) — imprimez avec Ctrl+P (A4).</div><div class="g">$cards</div></body></html>"""
    }

    fun openSheet(html: String): File {
        // Same folder as csv(), created on demand.
        val dir = File(System.getProperty("user.home"), "Documents/ObteLin Setup/tickets").apply { mkdirs() }
        val f = File(dir, "tickets_${java.time.LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"))}.html")
        f.writeText(html, Charsets.UTF_8)
        // Opening in the browser is best-effort, so any failure is swallowed and the written file
        // is still returned.
        runCatching { java.awt.Desktop.getDesktop().browse(f.toURI()) }
        return f
    }

    fun csv(tickets: List<MadeTicket>): File {
        val dir = File(System.getProperty("user.home"), "Documents/ObteLin Setup/tickets").apply { mkdirs() }
        val f = File(dir, "tickets_${java.time.LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"))}.csv")
        // Leading BOM, ';' separators and a header row, then one line per ticket with values
        // written as they are.
        f.writeText("\uFEFFutilisateur;mot de passe;forfait\n" + tickets.joinToString("\n") { "${it.user};${it.password};${it.profile}" }, Charsets.UTF_8)
        return f
    }

    /**
     * Escapes &, < and > for HTML text, replacing & first so the new entities are not escaped
     * again.
     */
    private fun esc(v: String) = v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
}
