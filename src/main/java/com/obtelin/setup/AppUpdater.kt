/*
 * Finds a newer Windows installer on the update server, downloads and verifies it, then hands
 * installation to a detached PowerShell script that runs after the app exits. The Compose fields
 * are written by check, download, verify and launchInstall so a UI can observe them, while
 * Preferences keys (readyVersion, readyChangelog, installing, notified, alerted) carry state
 * across restarts. The expected order is check, then download (which records readyVersion), then
 * launchInstall or onExit (which records installing), then afterStart on the next launch. The
 * script and the app talk only through files in dir: last-result.txt, healthy-<version>,
 * rolled-back.txt, current.msi and previous.msi.
 */
package com.obtelin.setup

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.obtelin.ticket.platform.desktopDataDir
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.awt.SystemTray
import java.awt.Toolkit
import java.awt.TrayIcon
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.security.MessageDigest
import java.util.prefs.Preferences

/**
 * Update delivery for the Windows client.
 *
 * • Server endpoints: GET /api/v1/app/version.php (the version_name field), then as a fallback
 *   HEAD /dl.php without following the redirect (the MSI filename carries the version:
 *   ObteLin-Setup-<version>.msi).
 * • Verification before installation: declared sha256 (when present) + Authenticode signature
 *   whose signer thumbprint is in PINNED.
 * • Install via a detached PowerShell script: it waits for the app to exit, re-checks the
 *   signature, installs the MSI silently, optionally restarts ObteLin Setup, and rolls back to
 *   previous.msi when the new version does not report itself healthy.
 * • Files under %ProgramData%\JPCloud\updates\ (falls back to the desktop data dir).
 */
object AppUpdater {

    /** Certificate thumbprints accepted for the MSI's Authenticode signature. */
    val PINNED = setOf("B6FBCAB02C0B10AC7A4D958FBBEFFA34A2412C01")

    // ── Etat Compose ──────────────────────────────────────────────────────────────────────
    var phase by mutableStateOf(UpdatePhase.IDLE)
    /**
     * Fraction from 0 to 1, updated only while a total size is known; bytesDone and bytesTotal
     * hold the raw counts behind it.
     */
    var progress by mutableStateOf(0f)
    var available by mutableStateOf<UpdateInfo?>(null)
    var message by mutableStateOf("")
    var bytesDone by mutableStateOf(0L)
    var bytesTotal by mutableStateOf(0L)
    var snoozeUntil by mutableStateOf(0L)
    /**
     * Set to true by the tray icon's action listener in notifyReady; nothing in this object resets
     * it.
     */
    var reopenAlert by mutableStateOf(false)
    /** Empêche l'installation automatique à la fermeture de l'application. */
    @Volatile var blocked = false

    /**
     * The node is looked up again on every access, and each setter below flushes while ignoring
     * flush failures, so a failure to persist never interrupts the caller.
     */
    private val prefs: Preferences
        get() = Preferences.userRoot().node("com/obtelin/setup/update")

    /** Dossier de travail des mises à jour. */
    val dir: File
        get() {
            // When ProgramData is unset or the folder cannot be created, the desktop data dir is
            // used instead.
            val programData = System.getenv("ProgramData")
            if (programData != null) {
                val d = File(programData, "ObteLin/updates")
                // mkdirs returns false for a folder that already exists, so the isDirectory test
                // is what accepts an existing folder.
                if (d.mkdirs() || d.isDirectory) return d
            }
            return File(desktopDataDir(), "updates").apply { mkdirs() }
        }

    /** Point de terminaison effectif (OBTELIN_UPDATE_URL prime s'il est renseigné). */
    fun server(base: String): String = System.getenv("OBTELIN_UPDATE_URL")?.takeIf { it.isNotBlank() } ?: base

    /**
     * Falls back to "dev" when the property is absent, which makes isPackaged false and so
     * disables installs at exit.
     */
    val current: String
        get() = System.getProperty("obtelin.versionName") ?: "dev"

    fun isPackaged(): Boolean = current != "dev" && appExe() != null

    /**
     * Defaults to true when never set; onExit reads it.
     */
    var auto: Boolean
        get() = prefs.getBoolean("auto", true)
        set(v) { prefs.putBoolean("auto", v); runCatching { prefs.flush() } }

    /**
     * Stored under the key "idle" and defaults to true.
     */
    var whenIdle: Boolean
        get() = prefs.getBoolean("idle", true)
        set(v) { prefs.putBoolean("idle", v); runCatching { prefs.flush() } }

    var lastCheck: Long
        get() = prefs.getLong("lastCheck", 0)
        /**
         * Only check writes it, after both endpoint attempts, whether or not anything was found.
         */
        private set(v) { prefs.putLong("lastCheck", v); runCatching { prefs.flush() } }

    /** Comparaison de versions x.y.z(-suffixe) : suffisante tant que la montée en version reste numérique. */
    fun newer(a: String, b: String): Boolean {
        // Non-numeric parts count as 0 and missing parts are padded with 0. Example: "1.10.0"
        // against "1.9" gives [1,10,0] vs [1,9], and index 1 yields 10−9 > 0, so true.
        // "1.2.0-beta" becomes [1,2,0,0], which equals "1.2.0", so false. With equal numbers, a
        // pre-release ("1.2.0-rc.1") is older than its release ("1.2.0").
        val pa = a.split('.', '-').map { it.toIntOrNull() ?: 0 }
        val pb = b.split('.', '-').map { it.toIntOrNull() ?: 0 }
        val core = maxOf(a.substringBefore('-').split('.').size, b.substringBefore('-').split('.').size)
        for (i in 0 until maxOf(pa.size, pb.size)) {
            if (i == core && ('-' in a) != ('-' in b)) return '-' in b
            val d = (pa.getOrElse(i) { 0 }) - (pb.getOrElse(i) { 0 })
            if (d != 0) return d > 0
        }
        return false
    }

    /** Exécutable de l'application installée (jpackage.app-path, sinon %LOCALAPPDATA%\JPCloud Setup\JPCloud Setup.exe). */
    fun appExe(): File? {
        // With LOCALAPPDATA unset, the fallback path is built from an empty parent string.
        val exe = System.getProperty("jpackage.app-path")?.let { File(it) }
            ?: File(System.getenv("LOCALAPPDATA") ?: "", "ObteLin Setup/ObteLin Setup.exe")
        // Null when no such file exists, which makes both isPackaged and launchInstall give up.
        return exe.takeIf { it.isFile }
    }

    /**
     * The connect timeout can be set per call, but the read timeout is always 60 s; the request is
     * sent only when responseCode or a header is first read.
     */
    private fun http(url: String, method: String = "GET", follow: Boolean = true,
                     timeout: Int = 15_000): HttpURLConnection =
        (URI(url).toURL().openConnection() as HttpURLConnection).apply {
            requestMethod = method
            instanceFollowRedirects = follow
            connectTimeout = timeout
            readTimeout = 60_000
            setRequestProperty("User-Agent", "ObteLinSetup/$current (Windows)")
        }

    // ── Contrôle ──────────────────────────────────────────────────────────────────────────

    /** Forme attendue d'un numéro de version : x.y.z(-suffixe). */
    private val VERSION_FORMAT = Regex("""\d+(?:\.\d+)*(?:-[0-9A-Za-z.]+)?""")

    /**
     * Returns null unless version_name matches VERSION_FORMAT and msi.url is non-blank. For
     * example, "2.4.1-rc.1" passes and "v2.4" fails. A missing size becomes -1, and sha256 is
     * lowercased so verify compares hex case-insensitively.
     */
    internal fun parseInfo(json: String): UpdateInfo? {
        @Suppress("UNCHECKED_CAST")
        val m = MiniJson.parse(json) as? Map<String, Any?> ?: return null
        val version = (m["version_name"] as? String)?.trim() ?: return null
        if (version.isBlank() || !VERSION_FORMAT.matches(version)) return null
        @Suppress("UNCHECKED_CAST")
        val msi = m["msi"] as? Map<String, Any?> ?: return null
        val url = msi["url"] as? String ?: return null
        if (url.isBlank()) return null
        return UpdateInfo(
            version = version,
            changelog = m["changelog"] as? String ?: "",
            url = url,
            size = (msi["size"] as? Number)?.toLong() ?: -1L,
            sha256 = (msi["sha256"] as? String ?: "").lowercase(),
            minSupported = m["min_supported"] as? String ?: "",
            publishedAt = m["published_at"] as? String ?: "",
        )
    }

    /**
     * Accepts only two to four numeric parts with no suffix, so "…-Setup-2.4.1.msi" yields "2.4.1"
     * and "…-Setup-2.4.1-rc.msi" yields null.
     */
    internal fun versionFromName(url: String): String? =
        Regex("""Setup-(\d+(?:\.\d+){1,3})\.msi""", RegexOption.IGNORE_CASE).find(url)?.groupValues?.get(1)

    /**
     * Interroge /api/v1/app/version.php puis, à défaut, dl.php (HEAD, sans suivre la redirection :
     * le nom du MSI porte la version). Retourne l'info si une version plus récente est proposée.
     */
    suspend fun check(base: String): Result<UpdateInfo?> = withContext(Dispatchers.IO) {
        // Each endpoint sits in its own runCatching, so a network or parse failure on one just
        // yields null and moves on to the next.
        runCatching {
            val root = server(base).trimEnd('/')
            var info = runCatching {
                // A non-200 status or JSON that parseInfo rejects leaves info null and triggers
                // the HEAD fallback.
                val c = http("$root/api/v1/app/version.php?platform=windows")
                if (c.responseCode == 200) parseInfo(c.inputStream.bufferedReader().readText()) else null
            }.getOrNull()
            if (info == null) {
                info = runCatching {
                    // Redirects are not followed, so the Location header is read without
                    // downloading the MSI body.
                    val c = http("$root/dl.php?platform=windows&type=msi&src=app", method = "HEAD", follow = false)
                    val loc = c.getHeaderField("Location").orEmpty()
                    val v = versionFromName(loc)
                    // A relative Location such as "/files/x-Setup-2.5.0.msi" is resolved against
                    // the server root, while an absolute one stays unchanged. This fallback
                    // carries no size or hash, so verification later rests on the signature alone.
                    if (v != null) UpdateInfo(version = v, changelog = "",
                        url = URI("$root/").resolve(loc).toString(), size = -1, sha256 = "")
                    else null
                }.getOrNull()
            }
            lastCheck = System.currentTimeMillis()
            // Success with null means nothing newer is offered; only an equal or older version is
            // filtered out here.
            info?.takeIf { newer(it.version, current) }
        }
    }

    // ── Téléchargement + vérification ─────────────────────────────────────────────────────

    private fun sha256(f: File): String {
        // Reads in 64 KiB chunks and produces lowercase hex, matching the lowercasing done in
        // parseInfo.
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { s ->
            val buf = ByteArray(65536)
            while (true) { val n = s.read(buf); if (n < 0) break; md.update(buf, 0, n) }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** Retourne le statut Authenticode ("Valid", "UnknownError", "NotSigned"…) et le thumbprint du certificat. */
    internal fun signature(f: File): Pair<String, String> {
        // The path sits inside a PowerShell single-quoted literal, where a quote is escaped by
        // doubling it.
        val script = "\$s = Get-AuthenticodeSignature -LiteralPath '${f.absolutePath.replace("'", "''")}'; " +
            "Write-Output (\$s.Status.ToString() + '|' + \$s.SignerCertificate.Thumbprint)"
        val p = ProcessBuilder("powershell", "-NoProfile", "-NonInteractive", "-Command", script)
            .redirectErrorStream(true).start()
        // stderr is merged into stdout, so only the last output line is kept; it is empty when
        // nothing is printed.
        val out = p.inputStream.bufferedReader().readText().trim().lines().lastOrNull().orEmpty()
        p.waitFor()
        // With no '|' in the output the thumbprint is "", which is never in PINNED, so signatureOk
        // rejects it.
        return out.substringBefore('|') to out.substringAfter('|', "").uppercase()
    }

    /**
     * Both conditions must hold: a pinned thumbprint and one of the three listed statuses.
     */
    internal fun signatureOk(status: String, thumb: String): Boolean =
        // "UnknownError" / "NotTrusted" acceptés : l'épinglage du thumbprint fait autorité.
        thumb in PINNED && status in setOf("Valid", "UnknownError", "NotTrusted")

    /**
     * The file name depends only on the version; download, readyFile and launchInstall all locate
     * the MSI through this.
     */
    fun installerFor(v: String) = File(dir, "ObteLin-Setup-$v.msi")

    /** Télécharge le MSI (reprise sur échec), vérifie (taille + sha256 + signature), le place prêt à installer. */
    suspend fun download(info: UpdateInfo): Result<File> = withContext(Dispatchers.IO) {
        runCatching {
            val target = installerFor(info.version)
            // An existing file that already passes verification is returned without downloading
            // again.
            if (target.isFile && verify(target, info)) return@runCatching target
            // Partial data stays in the .part file across retries and across calls, which makes
            // Range resumption possible.
            val part = File(dir, target.name + ".part")
            phase = UpdatePhase.DOWNLOADING
            var attempt = 0
            while (true) {
                try {
                    val c = http(info.url, timeout = 20_000).apply {
                        if (part.length() > 0) setRequestProperty("Range", "bytes=${part.length()}-")
                    }
                    val code = c.responseCode
                    // A 206 means the range was honoured, so data is appended. A 200 resends the
                    // whole body, so the .part file is opened without append and truncated.
                    val append = code == 206
                    // A 416 means the .part file already holds the whole file: it goes on to the
                    // checks.
                    if (code == 416) break
                    if (code !in listOf(200, 206)) error("serveur : HTTP $code")
                    // On a resume, 4 MB already on disk plus a remaining Content-Length of 6 MB
                    // gives a total of 10 MB.
                    val total = if (append) part.length() + c.contentLengthLong else c.contentLengthLong
                    var done = if (append) part.length() else 0L
                    // The size declared by the server takes precedence over the one derived from
                    // HTTP headers.
                    bytesTotal = info.size.takeIf { it > 0 } ?: total
                    bytesDone = done
                    FileOutputStream(part, append).use { out ->
                        c.inputStream.use { inp ->
                            val buf = ByteArray(65536)
                            while (true) {
                                val n = inp.read(buf); if (n < 0) break
                                out.write(buf, 0, n); done += n; bytesDone = done
                                val t = info.size.takeIf { it > 0 } ?: total
                                // With no known size, progress stays where it was and only
                                // bytesDone moves.
                                if (t > 0) progress = (done.toFloat() / t).coerceIn(0f, 1f)
                            }
                        }
                    }
                    break
                } catch (e: Exception) {
                    // There are six attempts in all, with waits of 5, 10, 15, 20 and 25 s between
                    // them; HTTP status errors are retried the same way as I/O errors.
                    if (++attempt >= 6) throw e
                    delay(5_000L * attempt)
                }
            }
            // The size is compared only when the server declared one; on a mismatch the .part file
            // is deleted, so the next call starts from byte 0.
            if (info.size > 0 && part.length() != info.size) {
                val got = part.length()
                part.delete()
                error("taille inattendue ($got / ${info.size})")
            }
            // Removes a stale target that failed verification at the top, so the rename is not
            // blocked by an existing file.
            target.delete()
            part.renameTo(target)
            // A rejected file is deleted so that readyFile can never return it.
            if (!verify(target, info)) { target.delete(); error("fichier refusé : signature ou empreinte invalide") }
            // ne garder que cette version (+ previous.msi et current.msi réservés au rollback)
            dir.listFiles()?.filter {
                // previous.msi and current.msi are kept because the script copies between them and
                // reinstalls previous.msi on rollback.
                it.name.endsWith(".msi") && it != target && it.name != "previous.msi" && it.name != "current.msi"
            }?.forEach { it.delete() }
            // readyFile and launchInstall read this key; the changelog is capped at 6000
            // characters to stay under Preferences.MAX_VALUE_LENGTH.
            prefs.put("readyVersion", info.version)
            prefs.put("readyChangelog", info.changelog.take(6000))
            runCatching { prefs.flush() }
            target
        }
    }

    private fun verify(f: File, info: UpdateInfo): Boolean {
        // The hash is checked only when one was declared. If the PowerShell call throws, the
        // result is ("",""), which is rejected.
        phase = UpdatePhase.VERIFYING
        if (info.sha256.isNotBlank() && sha256(f) != info.sha256.lowercase()) return false
        val (status, thumb) = runCatching { signature(f) }.getOrDefault("" to "")
        return signatureOk(status, thumb)
    }

    /** Version prête à installer (vérifiée au téléchargement et re-vérifiée par le script de bascule). */
    fun readyFile(): File? {
        // A stored version that is not newer than the running one is ignored; after a successful
        // install, readyVersion equals current, so this returns null.
        val v = prefs.get("readyVersion", "").takeIf { it.isNotBlank() && newer(it, current) } ?: return null
        return installerFor(v).takeIf { it.isFile }
    }

    /**
     * Returns the raw stored value, without the newer-than-current filter applied in readyFile.
     */
    fun readyVersion(): String = prefs.get("readyVersion", "")

    // ── Installation atomique (script de bascule détaché) ─────────────────────────────────

    private fun scriptQ(f: File) = f.absolutePath.replace("'", "''")

    internal fun script(msi: File, version: String, pid: Long,
                        exe: File, relaunch: Boolean): String {
        // Becomes a PowerShell boolean literal inside the script's if tests.
        val rl = if (relaunch) "\$true" else "\$false"
        // The script waits up to 180 s for this process to exit, then repeats the thumbprint
        // check. It copies current.msi to previous.msi and treats msiexec exit codes 0 and 3010 as
        // success. It restarts the app after a failure even when relaunch is false. With relaunch,
        // it polls every 5 s for up to 180 s for the healthy-<version> file that afterStart
        // writes. If that file never appears and previous.msi exists, it kills the app, uninstalls
        // the new MSI, reinstalls previous.msi, copies it back to current.msi and writes
        // rolled-back.txt.
        return """
            ${'$'}ErrorActionPreference = 'SilentlyContinue'
            ${'$'}d = '${scriptQ(dir)}'
            Wait-Process -Id $pid -Timeout 180
            Start-Sleep -Seconds 1
            # Nouvelle verification juste avant d'installer : seul un fichier signe par ObteLin passe.
            ${'$'}sig = Get-AuthenticodeSignature -LiteralPath '${scriptQ(msi)}'
            if (@(${PINNED.joinToString(",") { "'$it'" }}) -notcontains ${'$'}sig.SignerCertificate.Thumbprint -or ${'$'}sig.Status -eq 'HashMismatch') {
              Set-Content "${'$'}d\last-result.txt" ("$version|signature|" + (Get-Date -Format s))
              if ($rl) { Start-Process '${scriptQ(exe)}' }
              exit 1
            }
            if (Test-Path "${'$'}d\current.msi") { Copy-Item "${'$'}d\current.msi" "${'$'}d\previous.msi" -Force }
            ${'$'}p = Start-Process msiexec.exe -ArgumentList @('/i', '"${scriptQ(msi)}"', '/qn', '/norestart', '/l*v', ('"' + ${'$'}d + '\install-$version.log"')) -Wait -PassThru
            ${'$'}ok = (${'$'}p.ExitCode -eq 0) -or (${'$'}p.ExitCode -eq 3010)
            Set-Content "${'$'}d\last-result.txt" ("$version|" + ${'$'}p.ExitCode + "|" + (Get-Date -Format s))
            if (${'$'}ok) { Copy-Item '${scriptQ(msi)}' "${'$'}d\current.msi" -Force }
            if ($rl -or -not ${'$'}ok) { Start-Process '${scriptQ(exe)}' }
            if (${'$'}ok -and $rl) {
              # Bilan de sante : la nouvelle version doit se signaler en moins de 3 minutes.
              ${'$'}t = 0
              while (${'$'}t -lt 180 -and -not (Test-Path "${'$'}d\healthy-$version")) { Start-Sleep -Seconds 5; ${'$'}t += 5 }
              if (-not (Test-Path "${'$'}d\healthy-$version") -and (Test-Path "${'$'}d\previous.msi")) {
                Get-Process | Where-Object { ${'$'}_.Path -eq '${scriptQ(exe)}' } | Stop-Process -Force
                Start-Process msiexec.exe -ArgumentList @('/x', '"${scriptQ(msi)}"', '/qn', '/norestart') -Wait
                Start-Process msiexec.exe -ArgumentList @('/i', ('"' + ${'$'}d + '\previous.msi"'), '/qn', '/norestart') -Wait
                Copy-Item "${'$'}d\previous.msi" "${'$'}d\current.msi" -Force
                Set-Content "${'$'}d\rolled-back.txt" ("$version|" + (Get-Date -Format s))
                Start-Process '${scriptQ(exe)}'
              }
            }
        """.trimIndent()
    }

    /** Lance la bascule détachée puis laisse l'appelant arrêter l'application. */
    fun launchInstall(relaunch: Boolean): Boolean {
        // Returns false with no side effects when nothing is ready or no executable is found.
        val msi = readyFile() ?: return false
        val exe = appExe() ?: return false
        val v = readyVersion()
        val ps1 = File(dir, "install-$v.ps1")
        // The leading BOM makes Windows PowerShell read the file as UTF-8, so non-ASCII paths
        // survive; the current pid is what the script waits on.
        ps1.writeText("\uFEFF" + script(msi, v, ProcessHandle.current().pid(), exe, relaunch), Charsets.UTF_8)
        // Recorded before launching so that afterStart on the next start can compare it with the
        // version actually running.
        prefs.put("installing", v); runCatching { prefs.flush() }
        // Output is discarded so the child process never blocks on a full pipe.
        val started = runCatching {
            ProcessBuilder("powershell.exe", "-NoProfile", "-ExecutionPolicy", "Bypass", "-WindowStyle", "Hidden",
                "-File", ps1.absolutePath)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD).start(); true
        }.getOrDefault(false)
        // The fallback asks CIM to create the process, and its outcome is ignored.
        if (!started) {
            // repli : lancement via CIM (Win32_Process.Create)
            runCatching {
                val cmd = "powershell.exe -NoProfile -ExecutionPolicy Bypass -WindowStyle Hidden -File \"${ps1.absolutePath}\""
                ProcessBuilder("powershell", "-NoProfile", "-NonInteractive", "-Command",
                    "Invoke-CimMethod -ClassName Win32_Process -MethodName Create -Arguments @{ CommandLine = '${cmd.replace("'", "''")}' } | Out-Null")
                    .start().waitFor()
            }
        }
        // Returns true once the script is written, whatever the launch result; the caller then
        // quits so the script's Wait-Process can continue.
        phase = UpdatePhase.INSTALLING
        return true
    }

    /** Appelé à la fermeture de l'app : installe en silence si la case est cochée et qu'une version est prête. */
    fun onExit() {
        // With relaunch false, the script restarts the app only if msiexec fails, and it runs no
        // health check.
        if (auto && isPackaged() && readyFile() != null && !blocked) launchInstall(relaunch = false)
    }

    /**
     * Au démarrage du client : clôt une installation lancée au redémarrage précédent.
     * Succès → bilan de santé + nettoyage ; échec → message de rollback automatique.
     */
    fun afterStart(): Pair<String, String>? {
        // This key is written by launchInstall and cleared only when the running version matches
        // it.
        val installing = prefs.get("installing", "")
        // The first field of rolled-back.txt is the version that failed.
        val rolledBack = File(dir, "rolled-back.txt").takeIf { it.isFile }
            ?.readText()?.substringBefore('|')
        if (rolledBack != null) {
            File(dir, "rolled-back.txt").delete()
            // After a rollback, current is the reinstalled earlier version.
            message = "La version $rolledBack ne démarrait pas : retour automatique à $current."
        }
        // If the install failed, installing and readyVersion both remain set, so readyFile keeps
        // offering that version while it is still newer.
        if (installing.isNotBlank() && installing == current) {
            // This file ends the script's polling loop; it must appear within 180 s of the
            // relaunch, or the script rolls back.
            File(dir, "healthy-$current").writeText(System.currentTimeMillis().toString())
            val changelog = prefs.get("readyChangelog", "")
            prefs.remove("installing"); prefs.remove("readyVersion"); prefs.remove("readyChangelog")
            runCatching { prefs.flush() }
            // ne garder que le bilan de santé de la version courante
            dir.listFiles()?.filter { it.name.startsWith("healthy-") && it.name != "healthy-$current" }
                ?.forEach { it.delete() }
            // Gives the caller the new version and its changelog; null means no install was
            // completed.
            return current to changelog
        }
        return null
    }

    // ── Notification tray Windows ─────────────────────────────────────────────────────────

    /** Version dont la notification a déjà été affichée (anti-répétition entre deux démarrages). */
    var alertedVersion: String
        get() = prefs.get("alerted", "")
        set(v) { prefs.put("alerted", v); runCatching { prefs.flush() } }

    /**
     * Created once in notifyReady and reused for later notifications.
     */
    private var tray: TrayIcon? = null

    fun notifyReady(version: String) {
        // The "notified" key suppresses repeats of the same version across restarts; it is
        // separate from alertedVersion.
        if (prefs.get("notified", "") == version) return
        runCatching {
            // runCatching is inline, so this returns from notifyReady without recording the
            // version, and a later call tries again.
            if (!SystemTray.isSupported()) return
            val img = Toolkit.getDefaultToolkit().getImage(AppUpdater::class.java.classLoader.getResource("obtelin-setup.png"))
            val icon = tray ?: TrayIcon(img, "ObteLin Setup").apply {
                isImageAutoSize = true
                addActionListener { reopenAlert = true } // clic sur la notification = rouvre la fenêtre
            }.also { SystemTray.getSystemTray().add(it); tray = it }
            icon.displayMessage("Mise à jour $version prête",
                "Cliquez sur « Redémarrer maintenant » dans ObteLin Setup (30 s, vos réglages sont conservés).",
                TrayIcon.MessageType.INFO)
            // Recorded only after displayMessage succeeds; any exception above leaves it unset.
            prefs.put("notified", version); runCatching { prefs.flush() }
        }
    }

    /** Message du dernier essai d'installation (rempli par le script de bascule). */
    fun lastResult(): String = File(dir, "last-result.txt").takeIf { it.isFile }?.readText()?.trim().orEmpty()
}
