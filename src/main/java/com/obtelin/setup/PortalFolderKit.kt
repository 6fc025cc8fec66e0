/*
 * Prepares a router captive-portal folder for export. check walks a local folder, drops system or
 * oversized files, and reports which expected pages are missing. folders groups a router's file
 * listing into portal folders and ranks them. zip and the exports-directory helpers write the
 * chosen files under the user's Documents folder, with one subfolder per router.
 */
package com.obtelin.setup

import java.io.File
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Vérifie le contenu d'un dossier de portail, détecte les fichiers essentiels
 * et génère un zip.
 */
object PortalFolderKit {

    /**
     * Paths are compared in lowercase, relative to dir, so login.html only counts as present at
     * the root of dir.
     */
    fun check(dir: File): FolderCheck {
        val files = mutableListOf<Pair<String, File>>()
        val skipped = mutableListOf<String>()
        var total = 0L
        val root = dir
        root.walkTopDown()
            .filter { it.isFile }
            .forEach { f ->
                val rel = f.relativeTo(root).invariantSeparatorsPath
                // A dot at the start of any segment hides the file, so everything inside a hidden
                // directory is skipped too.
                val hidden = rel.split('/').any { it.startsWith(".") }
                if (hidden || f.name.equals("Thumbs.db", true) || f.name.equals("desktop.ini", true)) {
                    skipped += "$rel (fichier système)"; return@forEach
                }
                if (f.length() > MAX_FILE) { skipped += "$rel (trop lourd : ${f.length() / 1024} Ko)"; return@forEach }
                // The 12 MiB budget depends on the walk order. For example, after a 10 MiB file, a
                // 3 MiB file is skipped but a later 1 MiB file still fits.
                if (total + f.length() > MAX_TOTAL) { skipped += "$rel (dossier > 12 Mo)"; return@forEach }
                files += rel to f
                total += f.length()
            }
        val names = files.map { it.first.lowercase(Locale.ROOT) }.toSet()
        val missing = (required + recommended).filter { it !in names }
        return FolderCheck(files.sortedBy { it.first }, total, missing, skipped)
    }

    val required = listOf("login.html")
    val recommended = listOf("status.html", "logout.html", "alogin.html", "error.html")

    private const val MAX_FILE = 4L * 1024 * 1024
    private const val MAX_TOTAL = 12L * 1024 * 1024

    /**
     * Regroupe les fichiers listés sur le routeur par dossier de portail
     * (dossiers de premier niveau ou sous « flash/ »), hors dossiers système.
     */
    fun folders(files: List<Map<String, String>>, active: Set<String>): List<RouterFolder> {
        val names = files.mapNotNull { it["name"] }
        // Directory entries count only at the top level or exactly one level under flash/. Deeper
        // folders are found instead from file paths through folderTop.
        val dirs = (files.filter { it["type"] == "directory" }.mapNotNull { it["name"] }
            .filter { '/' !in it || (it.startsWith("flash/") && it.count { c -> c == '/' } == 1) } +
            names.mapNotNull { folderTop(it) }).toSet()
        // Skins, pub and bare flash are dropped, and so are folders left with no files. Active
        // folders sort first, then those with a login page, then by path.
        return dirs
            .filter { it.isNotBlank() && it != "flash" && !it.startsWith("skins") && it != "pub" && it != "flash/skins" }
            .map { d ->
                val inside = files.filter { it["type"] != "directory" && it["name"]?.startsWith("$d/") == true }
                RouterFolder(
                    path = d,
                    files = inside.size,
                    bytes = inside.sumOf { it["size"]?.trim()?.toLongOrNull() ?: 0L },
                    hasLogin = inside.any { it["name"] == "$d/login.html" },
                    active = d in active
                )
            }
            .filter { it.files > 0 }
            .sortedWith(compareByDescending<RouterFolder> { it.active }
                .thenByDescending { it.hasLogin }
                .thenBy { it.path })
    }

    /**
     * "flash/a/x.html" gives "flash/a" and "a/x.html" gives "a". "x.html" and "flash/x.html" give
     * null.
     */
    private fun folderTop(path: String): String? {
        val parts = path.split('/')
        return when {
            parts.size >= 3 && parts[0] == "flash" -> "flash/${parts[1]}"
            parts.size >= 2 && parts[0] != "flash" -> parts[0]
            else -> null
        }
    }

    fun zip(files: Map<String, ByteArray>, dest: File): File {
        dest.parentFile?.mkdirs()
        // Entries are written in map iteration order, and use closes the stream even if a write
        // fails.
        ZipOutputStream(dest.outputStream()).use { z ->
            files.forEach { (rel, bytes) ->
                z.putNextEntry(ZipEntry(rel))
                z.write(bytes)
                z.closeEntry()
            }
        }
        return dest
    }

    fun exportsDir(): File = File(System.getProperty("user.home"), "Documents/ObteLin Setup/portails").apply { mkdirs() }

    /** Sous-dossier par routeur, nommé d'après son libellé et sa clé. */
    fun routerExportsDir(): File {
        // Characters outside the allowed set become underscores, so "Box #1" becomes "Box _1". A
        // blank result falls back to "routeur".
        val base = RouterScope.label.replace(Regex("[^A-Za-z0-9 ._-]"), "_").trim().ifBlank { "routeur" }
        val name = base.take(40) + if (RouterScope.key.isNotBlank()) " (${RouterScope.key.take(24)})" else ""
        return File(exportsDir(), name).apply { mkdirs() }
    }
}
