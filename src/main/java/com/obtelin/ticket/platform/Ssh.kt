/*
 * SSH to the router through JSch: one command per session, password login, the router's host key
 * accepted and kept under an alias in the app's known_hosts file.
 */
package com.obtelin.ticket.platform

import com.jcraft.jsch.ChannelExec
import com.jcraft.jsch.JSch
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Exécute [command] par SSH et renvoie sa sortie (erreurs comprises). */
suspend fun sshExec(
    host: String, port: Int, user: String, pass: String, command: String,
    timeoutMs: Int = 15_000, hostKeyAlias: String = "obtelin-setup-$host",
): String = withContext(Dispatchers.IO) {
    val jsch = JSch().apply { setKnownHosts(File(desktopDataDir(), "known_hosts").apply { createNewFile() }.path) }
    val s = jsch.getSession(user, host, port).apply {
        setPassword(pass); setConfig("StrictHostKeyChecking", "no"); setHostKeyAlias(hostKeyAlias)
        setConfig("PreferredAuthentications", "password,keyboard-interactive")
        connect(timeoutMs)
    }
    try {
        val ch = s.openChannel("exec") as ChannelExec
        ch.setCommand(command)
        val out = ch.inputStream.also { ch.connect(timeoutMs) }
        out.readBytes().decodeToString().also { ch.disconnect() }
    } finally {
        s.disconnect()
    }
}
