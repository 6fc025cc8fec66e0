/*
 * One FTP session to the router (commons-net): passive mode, binary transfers; put makes the
 * missing folders of the path first.
 */
package com.obtelin.setup

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.commons.net.ftp.FTP
import org.apache.commons.net.ftp.FTPClient
import org.apache.commons.net.ftp.FTPReply
import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * The constructor is private, so a session exists only through `open`, after the server accepted
 * the login.
 */
internal class FtpSession private constructor(private val ftp: FTPClient) {

    /** Écrit [bytes] dans [path] (dossiers créés au besoin). */
    fun put(path: String, bytes: ByteArray) {
        // Each parent folder is created in turn: "a/b/f.rsc" gives "a" then "a/b". The results of
        // `makeDirectory` are ignored, so folders that already exist do not stop the upload. Only
        // the store itself can fail.
        path.split('/').dropLast(1).filter { it.isNotEmpty() }.runningReduce { a, b -> "$a/$b" }.forEach { ftp.makeDirectory(it) }
        if (!ftp.storeFile(path, bytes.inputStream())) throw IOException("FTP : écriture refusée ($path) : ${ftp.replyString.trim()}")
    }

    /** Lit le fichier [path]. */
    fun get(path: String): ByteArray {
        val out = ByteArrayOutputStream()
        // The whole file is held in memory before it is returned.
        if (!ftp.retrieveFile(path, out)) throw IOException("FTP : lecture refusée ($path) : ${ftp.replyString.trim()}")
        return out.toByteArray()
    }

    /**
     * Each step has its own `runCatching`, so `disconnect` still runs when `logout` fails and
     * errors are never thrown. The trailing `Unit` fixes the return type.
     */
    suspend fun close() = withContext(Dispatchers.IO) {
        runCatching { ftp.logout() }
        runCatching { ftp.disconnect() }
        Unit
    }

    companion object {
        suspend fun open(host: String, port: Int, user: String, pass: String): FtpSession = withContext(Dispatchers.IO) {
            // The connection gets 8 s to open, and each data transfer 20 s.
            val ftp = FTPClient().apply { connectTimeout = 8_000; setDataTimeout(java.time.Duration.ofSeconds(20)) }
            ftp.connect(host, port)
            // The server's greeting is checked before logging in. On either failure the socket is
            // closed before throwing, so no open connection is left behind.
            if (!FTPReply.isPositiveCompletion(ftp.replyCode) || !ftp.login(user, pass)) {
                val reply = ftp.replyString.orEmpty().trim()
                runCatching { ftp.disconnect() }
                throw IOException("FTP : connexion refusée ($reply)")
            }
            // Every session is passive and binary, so files are transferred byte for byte.
            ftp.enterLocalPassiveMode()
            ftp.setFileType(FTP.BINARY_FILE_TYPE)
            FtpSession(ftp)
        }
    }
}
