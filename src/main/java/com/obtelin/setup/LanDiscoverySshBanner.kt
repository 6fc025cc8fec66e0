/*
 * Runs the blocking socket work on the IO dispatcher; connect waits up to 1200 ms and the read up
 * to 1500 ms.
 */
package com.obtelin.setup

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 接続して最初の 1 行を読む。失敗時は空文字。 */
private suspend fun sshBanner(host: String, port: Int): String = withContext(Dispatchers.IO) {
    runCatching {
        // use closes the socket on every path.
        Socket().use { s ->
            s.connect(InetSocketAddress(host, port), 1200); s.soTimeout = 1500
            s.getInputStream().bufferedReader(Charsets.ISO_8859_1).readLine()?.trim().orEmpty()
        }
    }.getOrDefault("")
}
