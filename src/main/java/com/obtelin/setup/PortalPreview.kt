/*
 * Previews a portal folder as the hotspot would serve it: one HTTP server on loopback serves the
 * folder last opened, and the browser is pointed at one of its pages.
 */
package com.obtelin.setup

import com.sun.net.httpserver.HttpServer
import java.awt.Desktop
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLConnection

object PortalPreview {
    @Volatile private var root: File? = null

    private val server: HttpServer by lazy {
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { ex ->
                ex.use {
                    val dir = root?.canonicalFile
                    val f = dir?.let { File(it, ex.requestURI.path.trimStart('/').ifBlank { "login.html" }).canonicalFile }
                    if (f == null || !f.path.startsWith(dir.path) || !f.isFile) {
                        ex.sendResponseHeaders(404, -1); return@use
                    }
                    ex.responseHeaders.add("Content-Type", URLConnection.guessContentTypeFromName(f.name) ?: "application/octet-stream")
                    ex.sendResponseHeaders(200, f.length())
                    ex.responseBody.use { out -> f.inputStream().use { it.copyTo(out) } }
                }
            }
            start()
        }
    }

    /** Dossier local d'aperçu d'un dossier du routeur. */
    fun cacheFor(routerPath: String): File =
        File(System.getProperty("java.io.tmpdir"), "obtelin-apercu/" + routerPath.trim('/').replace('/', '_').ifBlank { "racine" })

    /** Sert [dir] en local et ouvre [page] dans le navigateur ; rend l'adresse de la page. */
    fun open(dir: File, page: String = "login.html"): URI {
        root = dir
        val uri = URI("http://127.0.0.1:${server.address.port}/$page")
        runCatching { Desktop.getDesktop().browse(uri) }
        return uri
    }
}
