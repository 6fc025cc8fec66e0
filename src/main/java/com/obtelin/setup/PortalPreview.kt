/*
 * Previews a portal folder as the hotspot would serve it: one HTTP server on loopback serves the
 * folder last opened, with the RouterOS $(…) of its pages filled for the chosen scenario, and the
 * browser is pointed at one of its pages or at the simulator (/__sim), which reloads on
 * /__version changes and sets the scenario through /__scenario.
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

    /** Scénario du simulateur : normal, error (code refusé) ou trial (essai gratuit). */
    @Volatile var scenario = "normal"
        private set

    /** Valeurs d'exemple des variables RouterOS, selon le scénario ; les autres restent vides. */
    private fun sample() = mapOf(
        "username" to "client-42", "ip" to "10.5.50.23", "mac" to "AA:BB:CC:DD:EE:42", "identity" to "MikroTik",
        "uptime" to "12m34s", "bytes-in-nice" to "3.2 MiB", "bytes-out-nice" to "840.1 KiB", "session-time-left" to "47m26s",
        "link-login" to "login.html", "link-login-only" to "alogin.html", "link-logout" to "logout.html",
        "link-status" to "status.html", "link-orig" to "status.html", "link-redirect" to "status.html",
        "error" to if (scenario == "error") "Code invalide ou expiré" else "",
        "trial" to if (scenario == "trial") "yes" else "no",
    )

    /** Remplit les `$(variable)` et `$(if …)…$(elif …)…$(else)…$(endif)` d'une page RouterOS. */
    internal fun fill(html: String, vars: Map<String, String>): String {
        val out = StringBuilder()
        val stack = ArrayDeque<BooleanArray>() // [branche en cours vraie, une branche déjà prise]
        fun test(c: String): Boolean = Regex("""([\w-]+)\s*(==|!=)\s*'([^']*)'""").matchEntire(c.trim())
            ?.destructured?.let { (k, op, v) -> (vars[k].orEmpty() == v) == (op == "==") } ?: vars[c.trim()].orEmpty().isNotBlank()
        var last = 0
        for (m in Regex("""\$\(([^)]*)\)""").findAll(html)) {
            if (stack.all { it[0] }) out.append(html, last, m.range.first)
            last = m.range.last + 1
            val e = m.groupValues[1].trim()
            when {
                e.startsWith("if ") -> test(e.removePrefix("if ")).let { stack.addLast(booleanArrayOf(it, it)) }
                e.startsWith("elif ") -> stack.lastOrNull()?.let { b -> b[0] = !b[1] && test(e.removePrefix("elif ")); b[1] = b[1] || b[0] }
                e == "else" -> stack.lastOrNull()?.let { b -> b[0] = !b[1]; b[1] = true }
                e == "endif" -> stack.removeLastOrNull()
                stack.all { it[0] } -> out.append(vars[e].orEmpty())
            }
        }
        if (stack.all { it[0] }) out.append(html, last, html.length)
        return out.toString()
    }

    private val server: HttpServer by lazy {
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { ex ->
                ex.use {
                    val dir = root?.canonicalFile
                    val path = ex.requestURI.path.trimStart('/')
                    fun send(type: String, body: ByteArray) {
                        ex.responseHeaders.add("Content-Type", type); ex.responseHeaders.add("Cache-Control", "no-store")
                        ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
                    }
                    val files = dir?.walkTopDown()?.filter { it.isFile }?.toList().orEmpty()
                    when (path) {
                        "__sim" -> return@use send("text/html; charset=utf-8", PortalSimulator.page(
                            files.map { it.relativeTo(dir!!).invariantSeparatorsPath }.filter { it.endsWith(".html") }
                                .sortedBy { if (it == "login.html") "" else it }, scenario).toByteArray())
                        "__version" -> return@use send("text/plain", "${files.maxOfOrNull { it.lastModified() } ?: 0}-${files.size}".toByteArray())
                        "__scenario" -> {
                            scenario = ex.requestURI.query.orEmpty().substringAfter("s=", "normal").substringBefore('&')
                            return@use send("text/plain", scenario.toByteArray())
                        }
                    }
                    val f = dir?.let { File(it, path.ifBlank { "login.html" }).canonicalFile }
                    if (f == null || !f.path.startsWith(dir.path) || !f.isFile) {
                        ex.sendResponseHeaders(404, -1); return@use
                    }
                    if (f.extension == "html") send("text/html; charset=utf-8", fill(f.readText(), sample()).toByteArray())
                    else send(URLConnection.guessContentTypeFromName(f.name) ?: "application/octet-stream", f.readBytes())
                }
            }
            start()
        }
    }

    /** Dossier local d'aperçu d'un dossier du routeur. */
    fun cacheFor(routerPath: String): File =
        File(System.getProperty("java.io.tmpdir"), "obtelin-apercu/" + routerPath.trim('/').replace('/', '_').ifBlank { "racine" })

    /** Ouvre le simulateur (une page par taille d'écran) sur [dir] ; rend son adresse. */
    fun simulate(dir: File): URI = open(dir, "__sim")

    /** Sert [dir] en local et ouvre [page] dans le navigateur ; rend l'adresse de la page. */
    fun open(dir: File, page: String = "login.html"): URI {
        root = dir
        val uri = URI("http://127.0.0.1:${server.address.port}/$page")
        runCatching { Desktop.getDesktop().browse(uri) }
        return uri
    }
}
