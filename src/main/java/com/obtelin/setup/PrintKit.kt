/*
 * Turns generated accounts into shared tickets, renders them to HTML, then writes that HTML to a
 * timestamped file under the user's Documents folder. The HTML is either opened in the default
 * browser or printed to PDF by a headless Edge or Chrome, which is then opened with the default
 * viewer. The embedded QR script is read once and reused by every render.
 */
package com.obtelin.setup

import com.obtelin.ticket.domain.model.Ticket
import com.obtelin.ticket.domain.model.TicketCredentialType
import com.obtelin.ticket.ui.print.VoucherSheet
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Rendu et sortie des vouchers : génère des [Ticket] de travail (identifiants générés à imprimer)
 * dans le builder partagé [VoucherSheet], puis les envoie au navigateur (HTML) ou les convertit
 * en PDF via Edge/Chrome headless. QR local inliné pour fonctionner sans réseau.
 */
object PrintKit {

    /** Script QR inliné, lu depuis les ressources (/print/qrious.min.js) ; vide s'il est absent. */
    val qrJs: String by lazy {
        // The resource is read only on first access and cached. A missing resource gives an empty
        // script rather than an error.
        PrintKit::class.java.getResourceAsStream("/print/qrious.min.js")?.use { it.readBytes().decodeToString() }
            .orEmpty()
    }

    /** Convertit nos comptes générés en [Ticket] pour le builder partagé. Rien n'est écrit nulle part. */
    fun tickets(
        made: List<MadeTicket>,
        info: Map<String, HsProfile>,
        domain: String,
    ): List<Ticket> = made.mapIndexed { i, t ->
        val pi = info[t.profile]
        // This is only non-empty when the profile is known and has a validity. For example,
        // profile "1h" with validity "1d" gives the code "1h · 1d".
        val validity = pi?.validity?.let { " · $it" }.orEmpty()
        // The index in the id keeps ids distinct even if two accounts share a user. A price that
        // is missing or not numeric becomes 0.0.
        Ticket(
            id = "setup-$i-${t.user}",
            // `code` = profil + validité si connue.
            profileName = t.profile, code = t.profile + validity, serial = t.user, pin = t.password,
            credentialType = if (t.single) TicketCredentialType.VOUCHER_CODE else TicketCredentialType.USER_PASS_DIFF,
            createdAt = System.currentTimeMillis(),
            price = pi?.price?.toDoubleOrNull() ?: 0.0, usageRule = "",
            comment = domain,
        )
    }

    /**
     * Print settings supply the design and options. The profile info feeds the validity and price
     * of each ticket.
     */
    fun html(
        made: List<MadeTicket>,
        s: PrintSettings,
        business: String,
        currency: String,
        domain: String,
        info: Map<String, HsProfile>,
    ): String = VoucherSheet.render(tickets(made, info, domain), business, currency, domain, qrJs, s.design, s.options)

    private fun outFile(ext: String): File {
        // mkdirs is a no-op if the folder already exists.
        val dir = File(System.getProperty("user.home"), "Documents/ObteLin Setup/tickets").apply { mkdirs() }
        // The stamp has one-second resolution, so two outputs with the same extension in the same
        // second share a path and the later one overwrites the earlier.
        val stamp = java.time.LocalDateTime.now().format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"))
        return File(dir, "tickets_$stamp.$ext")
    }

    /** Écrit le HTML et l'ouvre dans le navigateur (où lancer l'impression). */
    fun openHtml(html: String): File {
        val file = outFile("html")
        file.writeText(html, Charsets.UTF_8)
        // A failure to open the browser is ignored, and the written file is still returned.
        runCatching { java.awt.Desktop.getDesktop().browse(file.toURI()) }
        return file
    }

    /** Chemin exécutable du navigateur pour l'impression PDF (Edge d'abord, Chrome ensuite, par dossier). */
    private fun chromium(): File? = listOfNotNull(System.getenv("ProgramFiles(x86)"), System.getenv("ProgramFiles"), System.getenv("LOCALAPPDATA"))
        .flatMap {
            // Within each folder Edge is tried before Chrome, and folders are tried in environment
            // order. As a result, a Chrome under ProgramFiles(x86) is chosen over an Edge under
            // LOCALAPPDATA.
            listOf(
                File(it, "Microsoft/Edge/Application/msedge.exe"),
                File(it, "Google/Chrome/Application/chrome.exe"),
            )
        }
        .firstOrNull { it.isFile }

    /**
     * Convertit le HTML en PDF via le navigateur en mode headless (--print-to-pdf), puis l'ouvre avec
     * la visionneuse. Best-effort : retourne null si aucun navigateur n'est trouvé ou si le PDF est vide.
     */
    fun pdf(html: String): File? {
        val browser = chromium() ?: return null
        // The browser loads the HTML from disk through its file URI.
        val src = outFile("html").apply { writeText(html, Charsets.UTF_8) }
        val out = File(src.path.removeSuffix(".html") + ".pdf")
        val p = ProcessBuilder(
            browser.path, "--headless", "--disable-gpu", "--no-pdf-header-footer",
            // Laisser le temps aux QR de se peindre.
            "--virtual-time-budget=4000",
            "--print-to-pdf=${out.path}", src.toURI().toString(),
        ).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        // The output is discarded, so the browser never stalls on a full pipe; past 60 seconds it
        // is stopped.
        if (!p.waitFor(60, TimeUnit.SECONDS)) p.destroyForcibly()
        // Success is judged only by the presence of a non-empty PDF, not by the exit status.
        val file = out.takeIf { it.isFile && it.length() > 0 }
        file?.let { runCatching { java.awt.Desktop.getDesktop().open(it) } }
        return file
    }
}
