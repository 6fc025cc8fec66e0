/*
 * SSH to the router through JSch: one command per session, password login, the router's host key
 * accepted and kept under an alias in the app's known_hosts file; files both ways over SFTP.
 */
package com.obtelin.ticket.platform

import com.jcraft.jsch.ChannelExec
import com.jcraft.jsch.ChannelSftp
import com.jcraft.jsch.JSch
import com.jcraft.jsch.Session
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Session SSH ouverte par mot de passe ; clé d'hôte retenue sous [alias]. */
private fun session(host: String, port: Int, user: String, pass: String, timeoutMs: Int, alias: String): Session =
    JSch().apply { setKnownHosts(File(desktopDataDir(), "known_hosts").apply { createNewFile() }.path) }
        .getSession(user, host, port).apply {
            setPassword(pass); setConfig("StrictHostKeyChecking", "no"); setHostKeyAlias(alias)
            setConfig("PreferredAuthentications", "password,keyboard-interactive")
            connect(timeoutMs)
        }

/** Exécute [command] par SSH et renvoie sa sortie (erreurs comprises). */
suspend fun sshExec(
    host: String, port: Int, user: String, pass: String, command: String,
    timeoutMs: Int = 15_000, hostKeyAlias: String = "obtelin-setup-$host",
): String = withContext(Dispatchers.IO) {
    val s = session(host, port, user, pass, timeoutMs, hostKeyAlias)
    try {
        val ch = s.openChannel("exec") as ChannelExec
        ch.setCommand(command)
        val out = ch.inputStream.also { ch.connect(timeoutMs) }
        out.readBytes().decodeToString().also { ch.disconnect() }
    } finally {
        s.disconnect()
    }
}

/** Ouvre une session SFTP, exécute [block], puis referme tout. */
private suspend fun <T> sftp(
    host: String, port: Int, user: String, pass: String, timeoutMs: Int, alias: String, block: (ChannelSftp) -> T,
): T = withContext(Dispatchers.IO) {
    val s = session(host, port, user, pass, timeoutMs, alias)
    try {
        val ch = (s.openChannel("sftp") as ChannelSftp).apply { connect(timeoutMs) }
        try { block(ch) } finally { ch.disconnect() }
    } finally {
        s.disconnect()
    }
}

/** Dépose [bytes] dans [path] par SFTP, en créant les dossiers manquants. */
suspend fun sshPutBytes(
    host: String, port: Int, user: String, pass: String, path: String, bytes: ByteArray,
    timeoutMs: Int = 20_000, alias: String = "obtelin-setup-$host",
) = sftp(host, port, user, pass, timeoutMs, alias) { ch ->
    path.split('/').dropLast(1).filter { it.isNotEmpty() }.runningReduce { a, b -> "$a/$b" }.forEach { dir ->
        if (runCatching { ch.stat(dir) }.isFailure) ch.mkdir(dir)
    }
    ch.put(bytes.inputStream(), path)
}

/** Lit le fichier [path] par SFTP. */
suspend fun sshGetFile(
    host: String, port: Int, user: String, pass: String, path: String,
    timeoutMs: Int = 20_000, alias: String = "obtelin-setup-$host",
): ByteArray = sftp(host, port, user, pass, timeoutMs, alias) { ch -> ch.get(path).use { it.readBytes() } }
