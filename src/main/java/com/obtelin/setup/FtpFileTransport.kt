/*
 * Adapts an FtpSession to FileTransport, always reporting binary support and running each session
 * read or write on the IO dispatcher.
 */
package com.obtelin.setup

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * [FileTransport] FTP : lectures et écritures faites sur le dispatcher IO.
 */
internal class FtpFileTransport(private val ftp: FtpSession) : FileTransport {
    override val name = "FTP"
    override val binary = true
    override suspend fun put(path: String, bytes: ByteArray) =
        withContext(Dispatchers.IO) { ftp.put(path, bytes) }
    override suspend fun get(path: String) =
        withContext(Dispatchers.IO) { ftp.get(path) }
}
