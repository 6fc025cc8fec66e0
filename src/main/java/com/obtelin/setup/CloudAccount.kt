/*
 * The cloud account: signs in at the account server (base URL from OBTELIN_CLOUD_URL, otherwise
 * server.example) with a form POST and reads the JSON answer with MiniJson. The last e-mail that
 * signed in is kept in the user Preferences node; FleetStore scopes its cache by it.
 */
package com.obtelin.setup

import com.obtelin.ticket.data.cloud.AuthResponse
import com.obtelin.ticket.data.cloud.CloudRouter
import com.obtelin.ticket.data.cloud.CloudSubscription
import com.obtelin.ticket.data.cloud.CloudUser
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.util.prefs.Preferences

/** Compte cloud ObteLin : connexion et jeton de session. */
class CloudAccount(val prefs: Prefs = Prefs()) {
    /** Réglages du compte ; l'adresse du serveur se règle par OBTELIN_CLOUD_URL. */
    class Prefs(var vpsApiBaseUrl: String? = System.getenv("OBTELIN_CLOUD_URL")?.takeIf { it.isNotBlank() })

    /** Un routeur du compte et son accès distant (hôte et ports redirigés). */
    data class Remote(val router: CloudRouter, val host: String, val apiPort: Int, val winboxPort: Int, val sshPort: Int)

    /** Le serveur a répondu et refuse l'identifiant ou le mot de passe. */
    class Refused(message: String) : Exception(message)

    private val node by lazy { Preferences.userRoot().node("com/obtelin/setup/cloud") }

    /** Dernier e-mail connecté (préremplit la connexion, clé du cache de flotte). */
    var lastEmail: String
        get() = runCatching { node.get("email", "") }.getOrDefault("")
        set(v) = runCatching { node.put("email", v); node.flush() }.let { }

    /** Jeton de la session en cours (vide avant connexion). */
    var token: String = ""
        private set

    val baseUrl: String get() = (prefs.vpsApiBaseUrl ?: "https://server.example").trimEnd('/')

    /** Requête au serveur du compte : code HTTP et objet JSON de la réponse. */
    internal fun call(path: String, form: Map<String, String>? = null): Pair<Int, Map<*, *>> {
        val c = (URI("$baseUrl$path").toURL().openConnection() as HttpURLConnection).apply {
            connectTimeout = 8_000; readTimeout = 15_000
            if (token.isNotBlank()) setRequestProperty("Authorization", "Bearer $token")
        }
        try {
            if (form != null) {
                c.requestMethod = "POST"; c.doOutput = true
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                c.outputStream.use { o ->
                    o.write(form.entries.joinToString("&") {
                        URLEncoder.encode(it.key, Charsets.UTF_8) + "=" + URLEncoder.encode(it.value, Charsets.UTF_8)
                    }.toByteArray())
                }
            }
            val code = c.responseCode
            val body = (if (code < 400) c.inputStream else c.errorStream)?.use { it.readBytes().decodeToString() }.orEmpty()
            return code to (runCatching { MiniJson.parse(body) }.getOrNull() as? Map<*, *> ?: emptyMap<String, Any?>())
        } finally {
            c.disconnect()
        }
    }

    /** Routeurs du compte (serveur du compte), avec leur accès distant. */
    fun routers(): Result<List<Remote>> = runCatching {
        val (code, m) = call("/api/v1/routers.php")
        if (code !in 200..299) throw IOException("réponse HTTP $code du serveur")
        (m["routers"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>().map { e ->
            val r = e["router"] as? Map<*, *> ?: emptyMap<String, Any?>()
            Remote(
                CloudRouter(r.str("id"), r.str("name"), r.str("tunnelIp"), r["online"] == true, r.int("remoteWebPort"), r.str("localHost")),
                e.str("host"), e.int("apiPort"), e.int("winboxPort"), e.int("sshPort"),
            )
        }
    }

    /** Connexion ; échec [Refused] si le serveur refuse, IOException s'il est injoignable. */
    fun signIn(email: String, password: String): Result<AuthResponse> = runCatching {
        val (code, m) = call("/api/v1/auth/login.php", mapOf("email" to email.trim(), "password" to password))
        if (code == 401 || code == 403) throw Refused(m["error"]?.toString() ?: "Identifiants refusés.")
        if (code !in 200..299) throw IOException("réponse HTTP $code du serveur")
        val u = m["user"] as? Map<*, *>
        val s = m["subscription"] as? Map<*, *>
        AuthResponse(
            token = m["token"]?.toString().orEmpty(),
            user = u?.let { CloudUser(it["email"]?.toString().orEmpty(), it["name"]?.toString().orEmpty(), it["role"]?.toString().orEmpty()) },
            subscription = s?.let {
                CloudSubscription(
                    active = it["active"] == true,
                    plan = it["plan"]?.toString().orEmpty(),
                    planName = it["planName"]?.toString().orEmpty(),
                    expiresAtEpochMs = (it["expiresAtEpochMs"] as? Number)?.toLong(),
                    maxRouters = (it["maxRouters"] as? Number)?.toInt() ?: 0,
                )
            },
        ).also { token = it.token; lastEmail = email.trim() }
    }
}

internal fun Map<*, *>.str(k: String): String = this[k]?.toString().orEmpty()
internal fun Map<*, *>.int(k: String): Int = (this[k] as? Number)?.toInt() ?: 0

/**
 * Décision d'accès après la saisie du compte : null si l'accès est accordé, sinon le motif du refus.
 * Le serveur décide quand il répond ; injoignable, la preuve hors ligne signée décide.
 */
fun CloudAccount.entitle(email: String, password: String, now: Long = System.currentTimeMillis()): String? =
    signIn(email, password).fold(
        onSuccess = { r ->
            Entitlement.remember(r, now)
            if (Entitlement.isEntitled(r)) null
            else "Aucun abonnement actif sur ce compte : l'accès au logiciel est refusé."
        },
        onFailure = { e ->
            when {
                e is CloudAccount.Refused -> "Connexion refusée : ${e.message}"
                Entitlement.offlineAllowed(now) -> null
                else -> "Serveur injoignable (${e.message ?: e.javaClass.simpleName}) et aucune autorisation hors ligne valide."
            }
        },
    )
