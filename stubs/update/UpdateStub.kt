/*
 * STAND-IN for the ObteLin update server: plain HTTP on loopback, its own port (8790 for the
 * README start). It serves what AppUpdater asks for: the version metadata
 * (/api/v1/app/version.php), /dl.php, which redirects to the installer (the HEAD fallback reads the
 * version from that Location), and the installer itself with Range (206) for resumed downloads.
 * The installer is built here: a few hundred Ko of filler, then the stand-in signature block that
 * stubs/bin/powershell checks (`#STUB-AUTHENTICODE <thumbprint> <sha256 of what precedes>`), signed
 * with the thumbprint that AppUpdater pins; size and sha256 in the metadata are those of the file.
 * stubs/Start.kt starts it (port 8790); tests start it in-process.
 */
package com.obtelin.stubs

import com.obtelin.setup.AppUpdater
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest

class UpdateStub(
    port: Int = 0,
    val version: String = "1.1.0",
    private val changelog: String = "Version $version : corrections et améliorations.",
) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port: Int get() = server.address.port
    val url: String get() = "http://127.0.0.1:$port"
    private val fileName = "ObteLin-Setup-$version.msi"

    /** L'installateur : contenu puis bloc de signature. */
    val msi: ByteArray = run {
        val md = MessageDigest.getInstance("SHA-256")
        val body = "ObteLin Setup $version (installateur de démonstration)\n".toByteArray() +
            ByteArray(400_000) { (it * 31 + it / 977).toByte() }
        val sha = md.digest(body).joinToString("") { "%02x".format(it) }
        body + "\n#STUB-AUTHENTICODE ${AppUpdater.PINNED.first()} $sha\n".toByteArray()
    }
    private val sha256 = MessageDigest.getInstance("SHA-256").digest(msi).joinToString("") { "%02x".format(it) }

    init {
        server.createContext("/api/v1/app/version.php") { ex -> ex.use { reply(it, 200, metadata().toByteArray(), "application/json") } }
        server.createContext("/dl.php") { ex ->
            ex.use {
                it.responseHeaders.add("Location", "/files/$fileName")
                it.sendResponseHeaders(302, -1)
            }
        }
        server.createContext("/files/") { ex -> ex.use { file(it) } }
        server.start()
    }

    private fun metadata() =
        """{"version_name":"$version","changelog":"$changelog","min_supported":"1.0.0",""" +
            """"published_at":"2026-12-01","msi":{"url":"$url/dl.php?platform=windows&type=msi&src=app",""" +
            """"size":${msi.size},"sha256":"$sha256"}}"""

    private fun file(ex: HttpExchange) {
        if (ex.requestURI.path != "/files/$fileName") return reply(ex, 404, "introuvable".toByteArray(), "text/plain")
        val from = Regex("""bytes=(\d+)-""").find(ex.requestHeaders.getFirst("Range").orEmpty())?.groupValues?.get(1)?.toInt()
        if (from == null || from >= msi.size) return reply(ex, 200, msi, "application/x-msi")
        ex.responseHeaders.add("Content-Range", "bytes $from-${msi.size - 1}/${msi.size}")
        reply(ex, 206, msi.copyOfRange(from, msi.size), "application/x-msi")
    }

    private fun reply(ex: HttpExchange, code: Int, body: ByteArray, type: String) {
        ex.responseHeaders.add("Content-Type", type)
        if (ex.requestMethod == "HEAD") return ex.sendResponseHeaders(code, -1)
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    override fun close() = server.stop(0)
}
