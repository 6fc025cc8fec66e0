/*
 * STAND-IN for the ObteLin cloud (a sign-in service and a server that commands routers): a plain
 * HTTP server on loopback that lets the program's code run here. It knows the accounts of its data
 * file (cloud-data.txt beside it), refuses a wrong password, and never grants a subscription: every
 * account it signs in is a plain user with no active plan, so the licence check stays in force.
 * Start it alone with `com.obtelin.stubs.CloudStubKt` (port 8780), or in-process from tests.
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
        server.start()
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
                """{"token":"${UUID.randomUUID()}","user":{"email":"${a.email}","name":"${a.name}","role":"user"},""" +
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

fun main(args: Array<String>) {
    val s = CloudStub(port = args.firstOrNull()?.toInt() ?: 8780)
    println("Cloud stand-in on ${s.url}")
}
