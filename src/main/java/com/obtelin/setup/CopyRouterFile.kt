/*
 * Fetches a router file's bytes and saves them under the exports folder.
 */
package com.obtelin.setup

import java.io.File

/**
 * Copie un fichier du routeur dans exports/fichiers et
 * ouvre son dossier dans le navigateur de fichiers.
 */
internal suspend fun copyRouterFile(engine: SetupEngine, name: String): String {
    // Only the last path segment is kept, so "a/b/report.pdf" becomes fichiers/report.pdf and
    // replaces any earlier copy of that name.
    val dest = File(PortalFolderKit.exportsDir(), "fichiers/${name.substringAfterLast('/')}")
    dest.parentFile.mkdirs()
    dest.writeBytes(engine.withFiles { it.get(name) })
    openInExplorer(dest.parentFile)
    return "copié dans ${dest.absolutePath}"
}
