/*
 * Reads the identity table through the shared client as a login probe and returns its rows on
 * success; the router label and trimmed user only feed the error message.
 */
package com.obtelin.setup

/**
 * Garde-fou identifiants : sonde de connexion API par une lecture mince de
 * `/system/identity`. Un refus des identifiants lève une
 * [RemoteLoginException] ; toute autre erreur est relancée telle quelle.
 */
internal suspend fun SetupEngine.checkRemoteLogin(
    router: FleetRouter, user: String,
): List<Map<String, String>> = client.listTable("/system/identity").getOrElse { e ->
    if (isLoginRefusal(e) || e.message.orEmpty().contains("refuse la connexion", ignoreCase = true))
        // A refusal is recognised by isLoginRefusal or by the case-insensitive text "refuse la
        // connexion" in the message.
        throw RemoteLoginException(
            "Le routeur « ${router.label} » répond à distance mais refuse " +
                "l'utilisateur « ${user.trim()} ». Saisissez les identifiants du " +
                "routeur (ou réparez l'accès distant pour réinstaller l'utilisateur ObteLin).",
        )
    throw e
}
