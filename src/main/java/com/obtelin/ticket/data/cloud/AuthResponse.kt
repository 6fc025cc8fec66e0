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
