/*
 * Looks up the connected user in /user by name, writes the new password to that row, then
 * reconnects with a fresh client.
 */
package com.obtelin.setup

/**
 * Change le mot de passe du compte utilisé pour la connexion au routeur,
 * puis rouvre la session avec le nouveau mot de passe.
 */
internal suspend fun SetupEngine.updateAdminPassword(extras: SetupEngine.Extras): String {
    ensureLive()
    val pass = extras.adminPassword
    require(pass.length >= 8) { "8 caractères minimum" }
    val cfg = config ?: error("non connecté")

    val me = client.listTable("/user").getOrThrow()
        .firstOrNull { it["name"] == cfg.username }
        ?: error("utilisateur ${cfg.username} introuvable")

    client.setRow("/user", me.getValue(".id"), mapOf("password" to pass)).getOrThrow()

    val nouveau = cfg.copy(password = pass)
    // Disconnect errors are swallowed so the reconnect with the new password still runs; config
    // changes only once connect returns.
    runCatching { client.disconnect() }
    client = clientFactory()
    client.connect(nouveau)
    config = nouveau
    return "mis à jour pour « ${cfg.username} »"
}
