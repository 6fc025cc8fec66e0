/*
 * Scans a portal folder on disk and returns PortalIssue findings, where level 2 is the most severe
 * and level 0 is informational. One walk collects every file. Lowercased relative paths drive the
 * presence checks, and the text of login.html drives the content checks. Html, htm, css and js
 * files feed an external-host scan that is matched against the walled set, and file sizes drive
 * the weight checks. The result is sorted with the highest level first.
 */
package com.obtelin.setup

import java.io.File

/**
 * Audit local d'un dossier portail : ce qui manque, ce qui mettra le portail plus lent,
 * et les ressources externes que le walled garden doit autoriser.
 */
object PortalAudit {
    // Ce qui doit être autorisé AVANT connexion : les URL absolues référencées par le
    // portail. Les chemins relatifs (photo.jpg) et les data: ne nécessitent rien.
    private val EXTERNAL =
        Regex("""(?:src|href)\s*=\s*["'](https?://[^"'/]+)|url\(\s*["']?(https?://[^"')/]+)|@import\s+["'](https?://[^"'/]+)""", RegexOption.IGNORE_CASE)

    /** @param walled hôtes déjà couverts par le walled garden (un préfixe * ou . couvre les sous-domaines). */
    fun audit(dir: File, walled: Set<String>): List<PortalIssue> {
        val issues = mutableListOf<PortalIssue>()
        // The tree is read once and reused by every check below, so nested files also count toward
        // weight and external hosts.
        val files = dir.walkTopDown().filter { it.isFile }.toList()
        // Paths are relative, slash-separated and lowercased, so only a login.html at the root
        // passes, whatever its case.
        val names = files.map { it.relativeTo(dir).invariantSeparatorsPath.lowercase() }.toSet()

        // Page de connexion présente ?
        if ("login.html" !in names) issues += PortalIssue(2, "login.html absent : le routeur affichera sa page par défaut")
        // Fichiers de service conseillés
        PortalFolderKit.recommended.filter { it !in names }
            .forEach { issues += PortalIssue(0, "$it absent (page par défaut de RouterOS utilisée)") }

        // Vue d'ensemble du login.html
        val login = files.firstOrNull { it.relativeTo(dir).invariantSeparatorsPath.lowercase() == "login.html" }?.readText().orEmpty()
        // A missing or blank login.html skips these checks, because its absence was already
        // reported above.
        if (login.isNotBlank()) {
            if (!Regex("""<meta[^>]+name\s*=\s*["']viewport""", RegexOption.IGNORE_CASE).containsMatchIn(login))
                issues += PortalIssue(2, "login.html sans balise viewport : illisible sur téléphone (tout est minuscule)")
            if ("\$(link-login-only)" !in login && "\$(link-login)" !in login && "/login" !in login)
                issues += PortalIssue(1, "le formulaire de login.html ne pointe pas vers \$(link-login-only) : la connexion peut échouer")
            if (!login.contains("chap", ignoreCase = true) && !login.contains("password", ignoreCase = true))
                issues += PortalIssue(1, "aucun champ mot de passe / CHAP trouvé dans login.html")
        }

        // Ressources externes → walled garden
        val hosts = linkedSetOf<String>()
        files.filter { it.extension.lowercase() in setOf("html", "htm", "css", "js") }.forEach { f ->
            EXTERNAL.findAll(f.readText()).forEach { m ->
                val url = m.groupValues.drop(1).firstOrNull { it.isNotBlank() } ?: return@forEach
                hosts += url.substringAfter("://").lowercase()
            }
        }
        hosts.forEach { h ->
            val covered = walled.any { w ->
                val d = w.removePrefix("*").removePrefix(".")
                // With the walled entry *.cdn.com, d is cdn.com, and img.cdn.com matches through
                // the dot suffix; an entry such as *cdn.com also accepts any host that merely ends
                // in cdn.com.
                h == d || h.endsWith(".$d") || (w.startsWith("*") && h.endsWith(w.removePrefix("*")))
            }
            if (covered) issues += PortalIssue(0, "ressource externe $h (autorisée dans le walled garden)")
            else issues += PortalIssue(2, "ressource externe $h BLOQUÉE avant connexion : ajoutez-la au walled garden ou copiez-la dans le dossier")
        }

        // Poids du portail
        val total = files.sumOf { it.length() }
        // The per-file limit is 400 * 1024 = 409600 bytes, and the total limit is also in bytes,
        // so a 2_000_000-byte total prints as 1953 Ko.
        val heavy = files.filter { it.length() > 400 * 1024 }
        if (total > 1_500_000) issues += PortalIssue(1, "portail lourd (${total / 1024} Ko) : lent à afficher sur un réseau chargé")
        heavy.forEach { issues += PortalIssue(1, "${it.relativeTo(dir).invariantSeparatorsPath} pèse ${it.length() / 1024} Ko (image à compresser ?)") }

        // Covered external hosts are level 0, so they do not prevent this line.
        if (issues.none { it.level > 0 }) issues += PortalIssue(0, "aucun problème détecté")
        return issues.sortedByDescending { it.level }
    }
}
