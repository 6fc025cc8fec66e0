/*
 * Reads the router identity through the engine's API client and returns its rows on success. If
 * the API refuses the credentials, it throws a LoginRefusedException that carries the engine's SSH
 * login diagnosis.
 */
package com.obtelin.setup

internal class ConnectIdentityTask(
    private val engine: SetupEngine,
    private val onProgress: (String) -> Unit,
    private val host: String,
    private val user: String,
    private val password: String,
) : suspend (kotlinx.coroutines.CoroutineScope) -> List<Map<String, String>> {
    override suspend operator fun invoke(scope: kotlinx.coroutines.CoroutineScope): List<Map<String, String>> {
            val r = engine.client.listTable("/system/identity")
            // Only a login refusal leads to the SSH check; every other error is rethrown
            // unchanged.
            return r.getOrElse { e ->
                if (!isLoginRefusal(e)) throw e
                // The API refused the credentials: diagnose the login over SSH
                onProgress("Identifiants refusés par l'API : vérification par SSH…")
                throw LoginRefusedException(engine.diagnoseLogin(host, user, password))
            }
        }
}
