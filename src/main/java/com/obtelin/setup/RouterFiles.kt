/*
 * Router files, shared by the explorer (tab 7), the live portal (tab 18) and the wizard: the best
 * transport to the connected router (FTP when its service is on, else SFTP falling back to the API
 * for text), the API's /file contents as the last resort, and the folder-level jobs built on them
 * (upload, delete, download, deploy a portal folder, activate it as the hotspot's html-directory).
 */
package com.obtelin.setup

import androidx.compose.runtime.MutableState
import java.awt.Desktop
import java.io.File
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import kotlin.jvm.internal.Ref

/**
 * Ouvre un transport de fichiers vers le routeur connecté et le passe à [block] : FTP si le service
 * ftp est actif, sinon (ou en cas d'échec) SFTP avec repli sur l'API. [errors] reçoit les incidents.
 */
internal suspend fun <T> SetupEngine.withFiles(
    errors: MutableList<String> = mutableListOf(),
    block: suspend (FileTransport) -> T,
): T {
    val cfg = config ?: error("aucun routeur connecté")
    val services = client.listTable("/ip/service").getOrDefault(emptyList())
    fun service(name: String) = services.firstOrNull { it["name"] == name }
    val ftpPort = service("ftp")?.takeIf { it["disabled"] != "true" }?.get("port")?.toIntOrNull()
    if (ftpPort != null) {
        val viaFtp = runCatching {
            val ftp = FtpOpenTask(cfg, ftpPort)()
            try { block(FtpFileTransport(ftp)) } finally { FtpCloseTask(ftp)() }
        }
        if (viaFtp.isSuccess) return viaFtp.getOrThrow()
        errors += "FTP : ${viaFtp.exceptionOrNull()?.message}"
    }
    val sshPort = if (cfg.isCloud) cfg.sshPort else service("ssh")?.get("port")?.toIntOrNull() ?: 22
    return block(SftpFallbackTransport(Ref.BooleanRef(), errors, cfg.apiHost, sshPort, cfg, "obtelin-setup-${cfg.host}", this))
}

/** Vrai si [bytes] n'est pas du texte UTF-8 (l'API ne transporte que du texte). */
private fun isBinary(bytes: ByteArray): Boolean = bytes.any { it == 0.toByte() } || runCatching {
    Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes))
}.isFailure

/** Lit [path] par l'API (/file contents) : texte seulement. */
internal suspend fun apiGet(engine: SetupEngine, errors: MutableList<String>, path: String): ByteArray {
    val row = engine.client.listTable("/file").getOrThrow().firstOrNull { it["name"] == path }
        ?: error("$path : introuvable sur le routeur")
    val text = row["contents"] ?: run {
        errors += "$path : binaire ou trop gros, illisible par l'API"
        error("$path : illisible par l'API (texte seul)")
    }
    return text.toByteArray()
}

/** Écrit [path] par l'API (/file contents) ; un fichier binaire n'est pas envoyé : échec. */
internal suspend fun apiPut(engine: SetupEngine, path: String, bytes: ByteArray) {
    if (isBinary(bytes)) error("binaire, non envoyé par l'API")
    val id = engine.client.listTable("/file").getOrThrow().firstOrNull { it["name"] == path }?.get(".id")
    if (id != null) engine.client.setRow("/file", id, mapOf("contents" to bytes.decodeToString())).getOrThrow()
    else engine.client.addRow("/file", mapOf("name" to path, "contents" to bytes.decodeToString())).getOrThrow()
}

private fun join(dir: String, name: String) = if (dir.isBlank()) name else "${dir.trimEnd('/')}/$name"

/** Dépose [files] dans le dossier [dir] du routeur. */
internal suspend fun uploadFiles(engine: SetupEngine, files: List<File>, dir: String): String {
    val errors = mutableListOf<String>()
    val (sent, via) = engine.withFiles(errors) { t ->
        files.count { f -> runCatching { t.put(join(dir, f.name), f.readBytes()) }.onFailure { errors += "${f.name} : ${it.message}" }.isSuccess } to t.name
    }
    return "$sent fichier(s) déposé(s) dans /$dir ($via)" + errors.joinToString("") { "\n• $it" }
}

/** Supprime un fichier ou un dossier du routeur, avec son contenu. */
internal suspend fun deleteRouterPath(engine: SetupEngine, name: String): String {
    val rows = engine.client.listTable("/file").getOrThrow()
        .filter { it["name"] == name || it["name"].orEmpty().startsWith("$name/") }
    if (rows.isEmpty()) return "« $name » introuvable sur le routeur"
    rows.sortedByDescending { it["name"].orEmpty().count { c -> c == '/' } }.forEach { r ->
        engine.client.removeRow("/file", r[".id"].orEmpty()).getOrThrow()
    }
    return "« $name » supprimé"
}

/** Fait de [path] le dossier de pages (html-directory) des profils utilisés par les serveurs hotspot. */
internal suspend fun activatePortalDir(engine: SetupEngine, path: String): String {
    val used = engine.client.listTable("/ip/hotspot").getOrThrow().mapNotNull { it["profile"] }.toSet()
    val profiles = engine.client.listTable("/ip/hotspot/profile").getOrThrow().filter { it["name"] in used }
    if (profiles.isEmpty()) return "aucun serveur hotspot : « $path » n'est pas activé"
    profiles.forEach { engine.client.setRow("/ip/hotspot/profile", it[".id"].orEmpty(), mapOf("html-directory" to path)).getOrThrow() }
    return "« $path » est le portail actif (${profiles.joinToString { it["name"].orEmpty() }})"
}

/** Copie le dossier [path] du routeur dans [dest] (et [dest].zip si [zip]) ; rend [dest]. */
internal suspend fun SetupEngine.downloadPortalFolder(
    path: String,
    dest: File = File(PortalFolderKit.routerExportsDir(), path.substringAfterLast('/')),
    zip: Boolean = true,
): File {
    val names = client.listTable("/file").getOrThrow()
        .filter { it["type"] != "directory" && (path.isBlank() || it["name"].orEmpty().startsWith("$path/")) }
        .mapNotNull { it["name"] }
    val files = withFiles { t ->
        names.mapNotNull { n -> runCatching { n.removePrefix("$path/") to t.get(n) }.getOrNull() }.toMap()
    }
    dest.deleteRecursively()
    files.forEach { (rel, bytes) -> File(dest, rel).apply { parentFile.mkdirs() }.writeBytes(bytes) }
    dest.mkdirs()
    if (zip) PortalFolderKit.zip(files, File(dest.parentFile, dest.name + ".zip"))
    return dest
}

/** Envoie le dossier de portail [dir] dans [remoteDir] du routeur, puis l'active si [activate]. */
internal suspend fun SetupEngine.uploadPortalFolder(
    dir: File,
    remoteDir: String,
    activate: Boolean,
    progress: (String) -> Unit = {},
): String {
    val check = PortalFolderKit.check(dir)
    if (!check.ok) error("dossier refusé : " + if (check.files.isEmpty()) "aucun fichier" else "login.html manquant")
    val errors = mutableListOf<String>()
    val (sent, via) = withFiles(errors) { t ->
        var n = 0
        check.files.forEachIndexed { i, (rel, f) ->
            val bytes = f.readBytes()
            if (!t.binary && isBinary(bytes)) errors += "$rel : binaire, non envoyé (${t.name})"
            else runCatching { t.put("$remoteDir/$rel", bytes) }.onSuccess { n++ }.onFailure { errors += "$rel : ${it.message}" }
            progress("${i + 1}/${check.files.size} · $rel")
        }
        n to t.name
    }
    val active = if (activate) "\n" + activatePortalDir(this, remoteDir) else ""
    return "$sent fichier(s), ${check.bytes / 1024} Ko envoyés dans /$remoteDir par $via" + active +
        check.skipped.joinToString("") { "\n• ignoré : $it" } + errors.joinToString("") { "\n• $it" }
}

/** Liste des fichiers du routeur, par nom. */
internal suspend fun routerFilesPanelReload(engine: SetupEngine, rows: MutableState<List<Map<String, String>>>) {
    rows.value = engine.client.listTable("/file").getOrThrow().sortedBy { it["name"].orEmpty() }
}

/** Ouvre [dir] dans le navigateur de fichiers du système. */
internal fun openInExplorer(dir: File) {
    runCatching { Desktop.getDesktop().open(dir) }
}
