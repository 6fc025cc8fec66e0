/*
 * Closes the given FTP session when invoked as a suspending call.
 */
package com.obtelin.setup

/**
 * Ferme une session FTP.
 */
internal class FtpCloseTask(private val ftp: FtpSession) {
    suspend operator fun invoke() = ftp.close()
}
