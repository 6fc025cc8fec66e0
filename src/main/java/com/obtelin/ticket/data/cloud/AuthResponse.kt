package com.obtelin.ticket.data.cloud

/** Réponse de connexion du compte cloud : jeton, utilisateur et abonnement. */
data class AuthResponse(
    val token: String = "",
    val user: CloudUser? = null,
    val subscription: CloudSubscription? = null,
)

data class CloudUser(val email: String = "", val name: String = "", val role: String = "")

/** Abonnement du compte ; `expiresAtEpochMs` vaut null quand le serveur n'en donne pas. */
data class CloudSubscription(
    val active: Boolean = false,
    val plan: String = "",
    val planName: String = "",
    val expiresAtEpochMs: Long? = null,
    val maxRouters: Int = 0,
)

/** Routeur tel que le compte (serveur PHP) le décrit. */
data class CloudRouter(
    val id: String = "",
    val name: String = "",
    val tunnelIp: String = "",
    val online: Boolean = false,
    val remoteWebPort: Int = 0,
    val localHost: String = "",
)

/** Routeur tel que l'API VPS le liste. */
data class VpsRouter(
    val id: Long,
    val name: String,
    val tunnelIp: String?,
    val status: String,
    val access: String,
    val ownerName: String?,
    val rosVersion: String,
    val lastSeen: String?,
    val activeTransport: String?,
    val externalKey: String?,
)

/** Ports publics du VPS redirigés vers un routeur. */
data class VpsRedirectionsResponse(val vpsHost: String?, val redirections: List<VpsRedirection>)

data class VpsRedirection(val service: String, val publicPort: Int, val active: Boolean)

/** Identifiants du routeur gardés par le VPS. */
data class VpsCredentials(val username: String, val password: String)
