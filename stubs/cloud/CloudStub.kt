/*
 * STAND-IN for the ObteLin cloud (a sign-in service and a server that commands routers): a plain
 * HTTP server on loopback that lets the program's code run here. It knows the accounts of its data
 * file (cloud-data.txt beside it), refuses a wrong password, and never grants a subscription: every
 * account it signs in is a plain user with no active plan, so the licence check stays in force.
 * The fleet (account list, VPS list, port redirections, saved credentials, transfers) comes from
 * the same file; each listing checks whether every router's API port answers (loopback only) and
 * writes the status and last-seen time back into the file. It also answers DNS-over-HTTPS JSON
 * queries (/dns-query, /resolve) from the `dns|host|IPv4` lines of the same file.
 * stubs/Start.kt starts it (port 8780); tests start it in-process.
 */
package com.obtelin.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID

class CloudStub(private val dataFile: File = File("stubs/cloud/cloud-data.txt"), port: Int = 0) : AutoCloseable {
    data class Account(val email: String, val password: String, val name: String)

    /** `router|owner|id|name|tunnel|access|vps host|api|winbox|ssh|web|lan host|version|user|password|status|last seen` */
    private class Router(val f: MutableList<String>) {
        val owner get() = f[1]; val id get() = f[2]
        fun port(i: Int) = f[i].toIntOrNull() ?: 0
    }

    private val tokens = java.util.concurrent.ConcurrentHashMap<String, String>()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port: Int get() = server.address.port
    val url: String get() = "http://127.0.0.1:$port"

    /** Lignes `account|e-mail|mot de passe|nom` du fichier de données. */
    private fun accounts(): List<Account> = dataFile.readLines()
        .map { it.split("|") }
        .filter { it.size >= 4 && it[0] == "account" }
        .map { Account(it[1], it[2], it[3]) }

    init {
        server.createContext("/api/v1/auth/login.php") { ex -> ex.use { login(it) } }
        server.createContext("/api/v1/routers.php") { ex -> ex.use { authed(it) { e -> reply(ex, 200, phpRouters(e)) } } }
        server.createContext("/api/v1/transfers.php") { ex -> ex.use { authed(it) { e -> reply(ex, 200, transfers(e)) } } }
        server.createContext("/vps/api/routers") { ex -> ex.use { authed(it) { e -> vps(ex, e) } } }
        server.createContext("/dns-query") { ex -> ex.use { doh(it) } }
        server.createContext("/resolve") { ex -> ex.use { doh(it) } }
        server.start()
    }

    private fun authed(ex: HttpExchange, block: (String) -> Unit) {
        val email = tokens[ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")]
        if (email == null) reply(ex, 401, """{"error":"session expirée"}""") else block(email)
    }

    private fun q(v: String) = "\"" + v.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

    /** Routeurs du compte, avec leur état vérifié maintenant (et réécrit dans le fichier). */
    @Synchronized
    private fun routersOf(email: String): List<Router> {
        val lines = dataFile.readLines()
        val out = ArrayList<Router>()
        val updated = lines.map { line ->
            val f = line.split("|").toMutableList()
            if (f.size < 17 || f[0] != "router") return@map line
            val r = Router(f)
            if (r.owner.equals(email, true)) {
                val host = f[6]
                val up = r.port(7) > 0 && InetAddress.getByName(host).isLoopbackAddress &&
                    runCatching { java.net.Socket().use { it.connect(InetSocketAddress(host, r.port(7)), 500) } }.isSuccess
                f[15] = if (up) "online" else "offline"
                if (up) f[16] = java.time.Instant.now().toString()
                out += r
            }
            f.joinToString("|")
        }
        dataFile.writeText(updated.joinToString("\n") + "\n")
        return out
    }

    private fun phpRouters(email: String) = routersOf(email).joinToString(",", "{\"routers\":[", "]}") { r ->
        val f = r.f
        """{"router":{"id":${q(f[2])},"name":${q(f[3])},"tunnelIp":${q(f[4])},"online":${f[15] == "online"},""" +
            """"remoteWebPort":${r.port(10)},"localHost":${q(f[11])}},"host":${q(f[6])},"apiPort":${r.port(7)},""" +
            """"winboxPort":${r.port(8)},"sshPort":${r.port(9)}}"""
    }

    private fun transfers(email: String): String {
        val t = dataFile.readLines().map { it.split("|") }.filter { it.size >= 6 && it[0] == "transfer" }
        fun list(k: Int) = t.filter { it[k].equals(email, true) }.joinToString(",", "[", "]") {
            """{"id":${q(it[1])},"router":${q(it[2])},"from":${q(it[3])},"to":${q(it[4])},"status":${q(it[5])}}"""
        }
        return """{"incoming":${list(4)},"outgoing":${list(3)}}"""
    }

    private fun vps(ex: HttpExchange, email: String) {
        val parts = ex.requestURI.path.removePrefix("/vps/api/routers").trim('/').split("/").filter { it.isNotEmpty() }
        val name = accounts().firstOrNull { it.email.equals(email, true) }?.name.orEmpty()
        val mine = routersOf(email)
        if (parts.isEmpty()) return reply(ex, 200, mine.joinToString(",", "{\"routers\":[", "]}") { r ->
            val f = r.f
            """{"id":${f[2]},"name":${q(f[3])},"tunnelIp":${q(f[4])},"status":${q(f[15])},"access":${q(f[5])},""" +
                """"ownerName":${q(name)},"rosVersion":${q(f[12])},"lastSeen":${q(f[16])},"activeTransport":"wireguard","externalKey":""}"""
        })
        val r = mine.firstOrNull { it.id == parts[0] } ?: return reply(ex, 404, """{"error":"routeur inconnu"}""")
        when (parts.getOrNull(1)) {
            "redirections" -> reply(ex, 200, """{"vpsHost":${q(r.f[6])},"redirections":[""" +
                listOf("api" to 7, "winbox" to 8, "ssh" to 9, "webfig" to 10).filter { r.port(it.second) > 0 }
                    .joinToString(",") { (s, i) -> """{"service":"$s","publicPort":${r.port(i)},"active":true}""" } + "]}")
            "credentials" -> reply(ex, 200, """{"username":${q(r.f[13])},"password":${q(r.f[14])}}""")
            else -> reply(ex, 404, """{"error":"inconnu"}""")
        }
    }

    /** DNS sur HTTPS (réponse JSON) : les enregistrements A des lignes `dns|hôte|IPv4` du fichier de données. */
    private fun doh(ex: HttpExchange) {
        val name = ex.requestURI.query.orEmpty().split("&").firstOrNull { it.startsWith("name=") }?.substringAfter("=").orEmpty()
        val ips = dataFile.readLines().map { it.split("|") }.filter { it.size >= 3 && it[0] == "dns" && it[1].equals(name, true) }.map { it[2] }
        reply(ex, 200, """{"Status":${if (ips.isEmpty()) 3 else 0},"Answer":[""" +
            ips.joinToString(",") { """{"name":${q(name)},"type":1,"TTL":300,"data":${q(it)}}""" } + "]}")
    }

    private fun login(ex: HttpExchange) {
        val form = ex.requestBody.readBytes().decodeToString().split("&").filter { "=" in it }
            .associate { URLDecoder.decode(it.substringBefore("="), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter("="), Charsets.UTF_8) }
        val a = accounts().firstOrNull { it.email.equals(form["email"].orEmpty(), ignoreCase = true) }
        when {
            a == null -> reply(ex, 401, """{"error":"compte inconnu"}""")
            a.password != form["password"] -> reply(ex, 401, """{"error":"mot de passe incorrect"}""")
            else -> reply(
                ex, 200,
                """{"token":"${UUID.randomUUID().toString().also { tokens[it] = a.email }}","user":{"email":"${a.email}","name":"${a.name}","role":"user"},""" +
                    """"subscription":{"active":false,"plan":"none","planName":"","maxRouters":0}}""",
            )
        }
    }

    private fun reply(ex: HttpExchange, code: Int, json: String) {
        val b = json.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, b.size.toLong())
        ex.responseBody.use { it.write(b) }
    }

    override fun close() = server.stop(0)
}

/** Working copy of the data file under target/, seeded from stubs/cloud/cloud-data.txt. */
fun cloudDataCopy(): File = File("target/cloud-data.txt").apply {
    if (!exists()) { parentFile.mkdirs(); File("stubs/cloud/cloud-data.txt").copyTo(this) }
}
