package com.obtelin.setup

/** Diagnostic « premier accès » : avertissements concrets + identité. */
suspend fun SetupEngine.firstLoginState(): FirstLogin {
    // Without a connection, every warning is false and the username is empty.
    val me = config ?: return FirstLogin("", false, false, false)
    val id = client.listTable("/system/identity").getOrNull()?.firstOrNull()?.get("name").orEmpty()
    // Default configuration is detected from any IP address whose comment contains "defconf",
    // ignoring case.
    val defconf = client.listTable("/ip/address").getOrElse { emptyList() }
        .any { it["comment"].orEmpty().contains("defconf", ignoreCase = true) }
    return FirstLogin(
        user = me.username,
        emptyPassword = me.password.isEmpty(),
        defconf = defconf,
        defaultIdentity = id == "MikroTik",
    )
}
