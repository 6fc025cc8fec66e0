/*
 * Encrypts and decrypts strings with Windows DPAPI for the current user by launching PowerShell.
 * The data is sent as base64 over standard input, and the result is read back as base64 from
 * standard output. Both directions return null on any failure.
 */
package com.obtelin.setup

import java.util.Base64
import java.util.concurrent.TimeUnit

/**
 * Protection des secrets avec DPAPI (CurrentUser) via PowerShell. Le blob
 * ne peut être déverrouillé que par le même utilisateur Windows. En cas d'échec, renvoie null.
 */
object Dpapi {

    /** Exécute un script PS, en passant la donnée par STDIN. */
    private fun run(script: String, input: String): String? = runCatching {
        val p = ProcessBuilder(
            "powershell", "-NoProfile", "-NonInteractive", "-Command",
            "Add-Type -AssemblyName System.Security; \$i = [Console]::In.ReadToEnd().Trim(); $script",
        ).redirectErrorStream(false).start()
        // Closing the writer ends standard input, so ReadToEnd in the script can return.
        p.outputStream.bufferedWriter().use { it.write(input) }
        // Output is read in full before waiting, which keeps the process from blocking on a full
        // pipe.
        val out = p.inputStream.bufferedReader().readText().trim()
        if (!p.waitFor(20, TimeUnit.SECONDS)) { p.destroyForcibly(); return@runCatching null }
        if (p.exitValue() != 0 || out.isEmpty()) return@runCatching null
        out
    }.getOrNull()

    /** Chiffre (DPAPI) et renvoie le blob en base64 lié à l'utilisateur actuel. */
    fun protect(plain: String): String? {
        if (plain.isEmpty()) return null
        // Base64 wrapping keeps arbitrary UTF-8 text intact through the console text stream.
        val b64 = Base64.getEncoder().encodeToString(plain.toByteArray(Charsets.UTF_8))
        return run(
            "[Convert]::ToBase64String([Security.Cryptography.ProtectedData]::Protect(" +
                "[Convert]::FromBase64String(\$i), \$null, 'CurrentUser'))",
            b64,
        )
    }

    /** Déchiffre un blob base64 enregistré par [protect]. Null si impossible / corrompu. */
    fun unprotect(secret: String): String? {
        val dec = run(
            "[Convert]::ToBase64String([Security.Cryptography.ProtectedData]::Unprotect(" +
                "[Convert]::FromBase64String(\$i), \$null, 'CurrentUser'))",
            secret,
        ) ?: return null
        // The script returns base64 of the decrypted bytes, which are decoded here as UTF-8,
        // mirroring protect.
        return runCatching { String(Base64.getDecoder().decode(dec), Charsets.UTF_8) }.getOrNull()
    }
}
