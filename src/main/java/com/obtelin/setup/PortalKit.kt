/*
 * Fills the {{...}} markers of the bundled /portal/ resources with one client's branding, for
 * deployment or for a preview. raw loads a resource, and inject replaces the markers with escaped
 * text and validated colours. deployable runs inject over every listed file and adds the marker
 * file. preview and openPreview build on these two.
 */
package com.obtelin.setup

import com.obtelin.ticket.ui.portal.PortalPreset
import com.obtelin.ticket.ui.portal.PortalPresets
import java.io.File

/**
 * PortalKit — le "template" du portail.
 *
 * Les pages portail (ressources /portal/) portent des marqueurs {{VAR}}. On les
 * remplit avec le branding d'UN client :
 *   - [deployable] produit les fichiers à pousser,
 *   - [preview] / [openPreview] les rendent pour aperçu immédiat,
 *   - [PortalPresets] fournit un point de départ cliquable.
 */
object PortalKit {

    /** Fichiers du portail. */
    val files = listOf(
        "login.html", "status.html", "logout.html", "error.html",
        "alogin.html", "rlogin.html", "redirect.html", "radvert.html",
        "md5.js", "css/style.css",
    )

    /** Fichier-témoin ajouté aux fichiers déployés ; contient [version]. */
    const val MARKER = "jpc-portal.txt"

    /** Version du portail embarqué, écrite dans le fichier-témoin. */
    const val version = "2026.12-voucher-userpass"

    /** Présets prêts à l'emploi. */
    val presets: List<PortalPreset> get() = PortalPresets.all

    /** Lit une page du portail brut (ressource /portal/<rel>). */
    fun raw(rel: String): String? =
        PortalKit::class.java.getResourceAsStream("/portal/$rel")
            ?.use { it.readBytes().decodeToString() }

    /** True si c'est une couleur #hex6 valide. */
    fun isColor(v: String) = Regex("^#[0-9a-fA-F]{6}$").matches(v.trim())

    /**
     * Injecte le branding dans UNE page. Les couleurs invalides retombent sur
     * celles d'un [PortalDesign] par défaut.
     */
    fun inject(raw: String, d: PortalDesign, lang: String = "fr"): String {
        // A fresh PortalDesign supplies the fallback colours, which are used only when a given
        // colour fails isColor.
        val f = PortalDesign()                               // couleurs par défaut
        var s = raw
        s = s.replace("{{LANG}}", lang)
        // A blank business name becomes "Wi-Fi" before escaping.
        s = s.replace("{{BUSINESS}}", escapeHtml(d.business.ifBlank { "Wi-Fi" }))
        s = s.replace("{{TAGLINE}}", escapeHtml(d.tagline))
        s = s.replace("{{WELCOME}}", escapeHtml(d.welcome))
        s = s.replace("{{EMOJI}}", escapeHtml(d.emoji))
        // Colours are not escaped, so only #rrggbb values get through: " #1A2b3C " becomes
        // "#1A2b3C" and "red" becomes the default primary.
        s = s.replace("{{PRIMARY}}", colorOr(d.primary, f.primary))
        s = s.replace("{{SECONDARY}}", colorOr(d.secondary, f.secondary))
        s = s.replace("{{ACCENT}}", colorOr(d.accent, f.accent))
        return s
    }

    /**
     * Construit l'ensemble de fichiers à pousser pour ce client :
     * toutes les pages/ressources injectées + le fichier-témoin.
     */
    fun deployable(d: PortalDesign): Map<String, String> {
        val out = mutableMapOf<String, String>()
        // Files whose resource is missing are left out without error. css/style.css is injected
        // too, so its colour markers get filled.
        files.forEach { rel -> raw(rel)?.let { out[rel] = inject(it, d) } }
        // The marker file holds the bare version string and is not injected.
        out[MARKER] = version
        return out
    }

    /** Rend une page du portail en HTML autonome pour l'aperçu : CSS inliné,
     *  md5.js, appels $(...) et alertes vides retirés. */
    fun preview(page: String, d: PortalDesign): String {
        // A missing page returns placeholder HTML rather than throwing.
        var html = raw(page) ?: return "<html><body>$page introuvable</body></html>"
        html = inject(html, d)
        val css = raw("css/style.css")?.let { inject(it, d) } ?: ""
        // escapeReplacement is needed because CSS containing "$" or "\" would otherwise be read as
        // group references by replace.
        html = html.replace(Regex("""<link[^>]*css/style\.css[^>]*>"""),
            Regex.escapeReplacement("<style>$css</style>"))
        html = html.replace(Regex("""<script[^>]*src="/?md5\.js"[^>]*></script>"""), "")
        // This removes $(...) calls, and each match stops at the first closing parenthesis.
        html = html.replace(Regex("""\$\([^)]*\)"""), "")
        html = html.replace(
            Regex("<div class=\"alert show\"[^>]*>\\s*</div>"),
            "")
        return html
    }

    /**
     * Monte le portail injecté (tous ses fichiers + témoin) dans un dossier
     * temporaire et l'ouvre dans le lecteur d'aperçu. Retourne le dossier construit.
     */
    fun openPreview(d: PortalDesign, page: String = "login.html"): File {
        // The folder name is fixed and the folder is wiped on each call, so files from an earlier
        // preview never linger.
        val dir = File(System.getProperty("java.io.tmpdir"), "obtelin-portail-modele")
        dir.deleteRecursively(); dir.mkdirs()
        // mkdirs on the parent creates the css/ subfolder.
        deployable(d).forEach { (rel, content) ->
            val f = File(dir, rel); f.parentFile.mkdirs(); f.writeText(content, Charsets.UTF_8)
        }
        PortalPreview.open(dir, page)
        return dir
    }

    /**
     * "&" is replaced first so the entities added afterwards are not escaped again.
     */
    private fun escapeHtml(v: String) = v
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("$", "&#36;")

    private fun colorOr(v: String, def: String) = if (isColor(v)) v.trim() else def
}
