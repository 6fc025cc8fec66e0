/*
 * First read after login: the router's identity. A refused login is diagnosed over SSH and comes
 * back as a LoginRefusedException carrying that diagnosis.
 */
package com.obtelin.setup

import com.obtelin.ticket.data.routeros.RouterOsClient

object RouterIdentity {
    /** Lit `/system/identity` ; un refus d'identifiants lève [LoginRefusedException]. */
    suspend fun identify(
        client: RouterOsClient, onProgress: (String) -> Unit, host: String, user: String, password: String,
    ): List<Map<String, String>> = client.listTable("/system/identity").getOrElse { e ->
        if (!isLoginRefusal(e)) throw e
        onProgress("Identifiants refusés par l'API : vérification par SSH…")
        throw LoginRefusedException(loginDiagnosis(host, user, password))
    }
}
