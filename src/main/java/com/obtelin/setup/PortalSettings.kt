/*
 * Keeps the portal page settings in the "portal-folder" preferences from RouterScope.prefs: load
 * falls back to each default, save writes all three keys (the remote folder through cleanDir) and
 * then flushes, and cleanDir normalises a typed path, so " a b//c/ " becomes "a-b/c".
 */
package com.obtelin.setup

import java.io.File

/**
 * Réglages du portail : dossier local des pages et dossier distant sur le routeur.
 */
data class PortalSettings(
    val useFolder: Boolean = false,
    val localFolder: String = "",
    val remoteDir: String = "hotspot",
) {
    /**
     * Null unless localFolder is non-blank and names an existing directory.
     */
    val folder: File? get() = localFolder.takeIf { it.isNotBlank() }?.let { File(it).takeIf(File::isDirectory) }

    companion object {
        private val prefs get() = RouterScope.prefs("portal-folder")

        fun load() = PortalSettings(
            useFolder = prefs.getBoolean("useFolder", false),
            localFolder = prefs.get("localFolder", ""),
            remoteDir = prefs.get("remoteDir", "hotspot"),
        )

        /**
         * A failing put or flush produces a failed Result rather than throwing.
         */
        fun save(s: PortalSettings) = runCatching {
            prefs.putBoolean("useFolder", s.useFolder)
            prefs.put("localFolder", s.localFolder)
            prefs.put("remoteDir", cleanDir(s.remoteDir))
            prefs.flush()
        }

        /** Nettoie un chemin saisi (retire espaces, barres obliques parasites, remplace les caractères non autorisés par « - »). */
        fun cleanDir(v: String) = v.trim().replace('\\', '/').trim('/')
            .replace(Regex("[^A-Za-z0-9/_-]"), "-").replace(Regex("/+"), "/")
    }
}
