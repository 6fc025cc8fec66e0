/*
 * Wraps the router's REST-style tables in higher-level admin actions on `SetupEngine`: reading and
 * editing access accounts and their role groups, network services, device mode, RoMON, restore
 * points, first-login checks and configuration reset. Reads use `client.listTable` and turn a
 * failed call into an empty list or a default state. Writes use `setRow`, `addRow`, `runCommand`
 * or `runDetached` and rethrow failures with `getOrThrow`. Each mutating call first checks its
 * preconditions with `require`, such as self-protection and the last-admin rule. When the
 * connected account's own name or password changes, it refreshes `config`-based credentials
 * through `switchCredentials` and `FleetStore`.
 */
package com.obtelin.setup

// ─── Comptes d'accès du routeur ───

/** Le compte technique ObteLin. */
const val OBTELIN_API_USER = "obtelin-api"

/**
 * The sort key `group != "full"` is false for admins, and false sorts before true, so admins come
 * first; ties are ordered by name. For example, alice(read) and bob(full) come out as bob, then
 * alice. If the list call fails, the result is an empty list.
 */
suspend fun SetupEngine.routerUsers(): List<RouterUser> =
    client.listTable("/user").getOrElse { emptyList() }.map {
        RouterUser(
            id = it[".id"].orEmpty(),
            name = it["name"].orEmpty(),
            group = it["group"].orEmpty(),
            address = it["address"].orEmpty(),
            lastLogin = it["last-logged-in"].orEmpty(),
            disabled = it["disabled"] == "true",
            comment = it["comment"].orEmpty(),
        )
    }.sortedWith(compareBy({ it.group != "full" }, { it.name })) // admins d'abord

/** Sessions admin actuelles. */
suspend fun SetupEngine.adminSessions(): List<AdminSession> =
    client.listTable("/user/active").getOrElse { emptyList() }.map {
        AdminSession(it["name"].orEmpty(), it["address"].orEmpty(), it["via"].orEmpty(), it["when"].orEmpty())
    }

/** Services réseau du routeur (/ip/service). */
suspend fun SetupEngine.routerServices(): List<RouterService> =
    client.listTable("/ip/service").getOrElse { emptyList() }.map {
        RouterService(
            id = it[".id"].orEmpty(),
            name = it["name"].orEmpty(),
            port = it["port"].orEmpty(),
            disabled = it["disabled"] == "true",
            address = it["address"].orEmpty(),
        )
    }

/** État du device-mode : drapeaux + mode + changement en attente. */
suspend fun SetupEngine.deviceModeState(): DeviceModeState {
    // A failed read or an empty table both yield an empty mode with no flags and both booleans
    // false.
    val row = client.listTable("/system/device-mode").getOrNull()?.firstOrNull()
        ?: return DeviceModeState("", emptyMap(), false, false)
    val skip = setOf(".id", "mode", "flagged", "flagging-enabled",
        "attempt-count", "activation-timeout", "pending")
    // Every column that is not bookkeeping and whose value is yes/no/true/false becomes a boolean
    // flag. For example, "container"="no" maps to false, and a column holding any other text is
    // dropped.
    val flags = row.filterKeys { it !in skip }
        .filterValues { it == "yes" || it == "no" || it == "true" || it == "false" }
        .mapValues { it.value == "yes" || it.value == "true" }
    val pending = row["pending"].orEmpty()
    // Pending counts as true for any non-blank value other than "false" or "no".
    return DeviceModeState(
        mode = row["mode"].orEmpty(),
        features = flags,
        supported = true,
        pending = pending.isNotBlank() && pending != "false" && pending != "no",
    )
}

/**
 * Crée (ou met à jour) le groupe de rôle limité, à partir de la politique
 * du groupe « full » du routeur.
 */
private suspend fun SetupEngine.ensureRoleGroup(role: RouterRole) {
    if (role == RouterRole.ADMIN) return // groupe natif full
    val groups = client.listTable("/user/group").getOrElse { emptyList() }
    val full = groups.firstOrNull { it["name"] == "full" }
    // Known policies come from the router's own "full" group, so the limited group only gets
    // policies this router supports. If "full" is missing, an empty string is passed.
    val known = AdminKit.knownPolicies(full?.get("policy").orEmpty())
    val policy = AdminKit.policy(role, known)
    val body = mapOf("policy" to policy, "comment" to "ObteLin : ${role.label}")
    // Upsert by name: a new group row gets the name added to the body, while an existing one only
    // has its policy and comment overwritten. Any failure propagates.
    val id = groups.firstOrNull { it["name"] == role.group }?.get(".id")
    if (id == null) client.addRow("/user/group", body + ("name" to role.group)).getOrThrow()
    else client.setRow("/user/group", id, body).getOrThrow()
}

/** Ajoute un compte. */
suspend fun SetupEngine.addRouterUser(
    name: String, password: String, role: RouterRole, address: String, comment: String,
): String {
    require(AdminKit.validName(name)) { "nom invalide (2 à 32 caractères : lettres, chiffres, . _ - @)" }
    require(password.length >= 8) { "mot de passe : 8 caractères minimum" }
    // Uniqueness is case-insensitive and costs an extra full user read. The group is ensured
    // before the user row so that the group already exists when the user references it.
    require(routerUsers().none { it.name.equals(name, ignoreCase = true) }) { "« $name » existe déjà" }
    ensureRoleGroup(role)
    val body = buildMap {
        put("name", name)
        put("password", password)
        put("group", role.group)
        if (address.isNotBlank()) put("address", address.trim())
        // Characters outside the allowed set are stripped, the result is cut to 60 characters, and
        // an empty result falls back to the role label. For example, "Compte n°1!" becomes "Compte
        // n1".
        put("comment", comment.replace(Regex("[^A-Za-z0-9 _.,'@-]"), "").take(60)
            .ifBlank { "ObteLin : ${role.label}" })
    }
    client.addRow("/user", body).getOrThrow()
    return "compte « $name » créé (${role.label})"
}

/** Change un mot de passe ; si c'est le sien propre → reconnexion auto. */
suspend fun SetupEngine.setRouterPassword(user: RouterUser, password: String): String {
    require(password.length >= 8) { "8 caractères minimum" }
    require(!user.technical) { "le compte $OBTELIN_API_USER est géré par le serveur ObteLin" }
    // The router is updated first. Only after that succeeds does the app switch its own session to
    // the new password, otherwise the reconnect would use a password the router does not know.
    client.setRow("/user", user.id, mapOf("password" to password)).getOrThrow()
    if (user.name == config?.username) {
        switchCredentials(user.name, password)
        fleetId?.let { FleetStore.saveCredentials(it, user.name, password) }
        return "mot de passe de « ${user.name} » changé · l'application s'est reconnectée avec le nouveau"
    }
    return "mot de passe de « ${user.name} » changé"
}

/** Renommer un compte. */
suspend fun SetupEngine.renameRouterUser(user: RouterUser, newName: String): String {
    require(AdminKit.validName(newName)) { "nom invalide" }
    require(!user.technical) { "le compte $OBTELIN_API_USER est géré par le serveur ObteLin" }
    // Matching entries with the same id are excluded, so changing only the case of a user's own
    // name is allowed, for example "Bob" to "bob".
    require(routerUsers().none { it.name.equals(newName, ignoreCase = true) && it.id != user.id }) {
        "« $newName » existe déjà"
    }
    client.setRow("/user", user.id, mapOf("name" to newName)).getOrThrow()
    val cfg = config
    // The stored password is kept and paired with the new name so the current session stays valid.
    if (cfg != null && user.name == cfg.username) { // renommage de son propre compte
        switchCredentials(newName, cfg.password)
        fleetId?.let { FleetStore.saveCredentials(it, newName, cfg.password) }
    }
    return "« ${user.name} » s'appelle désormais « $newName »"
}

/** Change le rôle (groupe) d'un compte. */
suspend fun SetupEngine.setRouterUserRole(user: RouterUser, role: RouterRole): String {
    require(!user.technical) { "compte technique ObteLin" }
    require(!(user.name == config?.username && role != RouterRole.ADMIN)) {
        "vous ne pouvez pas retirer vos propres droits d'administrateur"
    }
    // Ne jamais rétrograder le dernier admin actif.
    if (user.group == "full" && role != RouterRole.ADMIN) {
        // The count includes the user being changed. With two active admins the count is 2 and the
        // change is allowed; with only this one it is 1 and the change is rejected. Disabled and
        // technical admins never count.
        val activeAdmins = routerUsers().count { it.group == "full" && !it.disabled && !it.technical }
        require(activeAdmins > 1) { "il doit rester au moins un administrateur actif" }
    }
    // The target group is created or refreshed before the user is moved into it.
    ensureRoleGroup(role)
    client.setRow("/user", user.id, mapOf("group" to role.group)).getOrThrow()
    return "« ${user.name} » : ${role.label}"
}

/** Désactive / Réactive un compte. */
suspend fun SetupEngine.setRouterUserEnabled(user: RouterUser, enabled: Boolean): String {
    require(!user.technical) { "le compte $OBTELIN_API_USER sert à l'accès distant : ne le désactivez pas" }
    // Disabling the current account is refused, but re-enabling it and disabling other accounts
    // are allowed.
    require(enabled || user.name != config?.username) {
        "impossible de désactiver le compte que vous utilisez"
    }
    if (!enabled && user.group == "full") {
        val activeAdmins = routerUsers().count { it.group == "full" && !it.disabled && !it.technical }
        require(activeAdmins > 1) { "il doit rester au moins un administrateur actif" }
    }
    client.setRow("/user", user.id, mapOf("disabled" to if (enabled) "no" else "yes")).getOrThrow()
    return "« ${user.name} » ${if (enabled) "réactivé" else "désactivé"}"
}

/** Restreint/Ouvre la connexion par IP source (vide = partout). */
suspend fun SetupEngine.setRouterUserAddress(user: RouterUser, address: String): String {
    // Only a non-blank restriction on one's own account is refused, so clearing one's own
    // restriction is allowed. The trimmed value is sent as-is.
    require(!(user.name == config?.username && address.isNotBlank())) {
        "restreindre votre propre compte pourrait vous couper l'accès : faites-le depuis un autre compte"
    }
    client.setRow("/user", user.id, mapOf("address" to address.trim())).getOrThrow()
    return if (address.isBlank()) "« ${user.name} » : connexion depuis partout"
    else "« ${user.name} » : connexion seulement depuis $address"
}

/** Supprime un compte. */
suspend fun SetupEngine.removeRouterUser(user: RouterUser): String {
    require(!user.technical) { "le compte $OBTELIN_API_USER sert à l'accès distant ObteLin" }
    require(user.name != config?.username) { "impossible de supprimer le compte que vous utilisez" }
    // Same last-admin count as for demotion: the removed admin is included, so removal needs at
    // least one other active admin.
    if (user.group == "full") {
        val activeAdmins = routerUsers().count { it.group == "full" && !it.disabled && !it.technical }
        require(activeAdmins > 1) { "il doit rester au moins un administrateur" }
    }
    client.removeRow("/user", user.id).getOrThrow()
    return "compte « ${user.name} » supprimé"
}

// ─── Services réseau ───

/** Active/désactive un service. api = vital (jamais coupable). */
suspend fun SetupEngine.setService(service: RouterService, enabled: Boolean, address: String? = null): String {
    // Closing is refused for vital services and for "winbox" while `remote` is set. Opening is
    // never blocked. A null address leaves the address field out of the body.
    require(!(service.vital && !enabled)) { "l'API est nécessaire à l'application" }
    // Winbox reste ouvert tant qu'un accès distant est configuré.
    require(!(service.name == "winbox" && !enabled && remote != null)) {
        "Winbox sert à l'accès distant : laissez-le ouvert"
    }
    val body = buildMap {
        put("disabled", if (enabled) "no" else "yes")
        address?.let { put("address", it.trim()) }
    }
    client.setRow("/ip/service", service.id, body).getOrThrow()
    return "${service.name} ${if (enabled) "ouvert" else "fermé"}"
}

// ─── Mode appareil ───

/**
 * Demande un changement de mode/drapeaux via /system/device-mode/update
 * (sans attendre de réponse), après un point de restauration best-effort.
 */
suspend fun SetupEngine.requestMode(mode: String, features: Map<String, Boolean>): String {
    // A failed restore point is swallowed and does not stop the request. The update is sent
    // detached, so no reply is awaited.
    runCatching { saveRestorePoint("avant-mode-$mode") }
    val body = buildMap {
        put("mode", mode)
        features.forEach { (k, v) -> put(k, if (v) "yes" else "no") }
    }
    client.runDetached("/system/device-mode/update", body).getOrThrow()
    return "demande envoyée : mode « $mode »"
}

// ─── RoMON ───

/** État RoMON : /tool/romon. */
suspend fun SetupEngine.romonState(): RomonState {
    // No row, or a failed read, marks RoMON as unavailable.
    val row = client.listTable("/tool/romon").getOrNull()?.firstOrNull()
        ?: return RomonState(false, false, "", false)
    return RomonState(
        supported = true,
        enabled = row["enabled"] == "true",
        id = row["id"].orEmpty(),
        hasSecret = row["secrets"].orEmpty().isNotBlank(),
    )
}

/** Active/désactive RoMON (+ secret optionnel). */
suspend fun SetupEngine.setRomon(enabled: Boolean, secret: String?): String {
    // A null secret omits the field. A blank secret is sent as given, and a non-blank one must
    // have at least 8 characters.
    require(secret == null || secret.isBlank() || secret.length >= 8) {
        "secret RoMON : 8 caractères minimum (ou vide)"
    }
    val body = buildMap {
        put("enabled", if (enabled) "yes" else "no")
        secret?.let { put("secrets", it) }
    }
    client.runCommand("/tool/romon/set", body).getOrThrow()
    return if (enabled) "RoMON activé" + if (!secret.isNullOrBlank()) " avec secret (à saisir aussi sur les autres équipements)" else ""
    else "RoMON désactivé"
}

/** Équipements RoMON autour (/tool/romon/discover). */
suspend fun SetupEngine.romonDiscover(): List<RomonNeighbor> =
    client.call("/tool/romon/discover", mapOf("duration" to "5"))
        .getOrElse { emptyList() }
        .filter { it["address"]?.isNotBlank() == true }
        .map {
            // Rows without a non-blank address are dropped, non-numeric hops or cost become 0, and
            // `distinctBy` keeps the first row per address.
            RomonNeighbor(
                address = it["address"] as String,
                identity = it["identity"].orEmpty(),
                board = it["board"].orEmpty(),
                version = it["version"].orEmpty(),
                hops = it["hops"]?.toIntOrNull() ?: 0,
                cost = it["cost"]?.toIntOrNull() ?: 0,
            )
        }
        .distinctBy { it.address }

// ─── Points de restauration (basés sur /system/backup) ───

const val RESTORE_PREFIX = "jpc-securite-"

/** Crée un point de restauration AVANT un changement risqué. */
suspend fun SetupEngine.saveRestorePoint(reason: String): String {
    val stamp = java.time.LocalDateTime.now()
        .format(java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd-HHmm"))
    // The name is the prefix, a minute-precision stamp and a slug of the reason. The reason is
    // lowercased, runs of other characters become "-", ends are trimmed and the slug is capped at
    // 20 characters; for example, "Avant mode: Home!" gives "avant-mode-home".
    val name = "$RESTORE_PREFIX$stamp-${
        reason.lowercase(java.util.Locale.ROOT).replace(Regex("[^a-z0-9]+"), "-").trim('-').take(20)
    }"
    // Only the binary backup is mandatory: its failure aborts the call. The export and the local
    // copy below are best-effort.
    client.runCommand(
        "/system/backup/save",
        mapOf("name" to name, "dont-encrypt" to "yes"),
    ).getOrThrow()
    // Export texte en plus, best-effort.
    runCatching { client.runCommand("/export", mapOf("file" to name)) }
    // Copie locale des fichiers sur ce PC, best-effort.
    val copied = runCatching {
        // After a 1.5 s pause, each of the .backup and .rsc files is fetched and written
        // separately, and the successful writes are counted. Any exception in the block yields 0,
        // and the message mentions the copy only if at least one file was written.
        kotlinx.coroutines.delay(1500)
        withFiles { t ->
            java.io.File(RouterScope.dir(), "sauvegardes").also { it.mkdirs() }.let { dir ->
                listOf("$name.backup", "$name.rsc").count { f ->
                    runCatching { java.io.File(dir, f).writeBytes(t.get(f)) }.isSuccess
                }
            }
        }
    }.getOrDefault(0)
    return "point de restauration « $name » créé sur le routeur" +
        if (copied > 0) " et copié sur ce PC" else ""
}

/** Points de restauration présents sur le routeur. */
suspend fun SetupEngine.restorePoints(): List<RestorePoint> =
    client.listTable("/file").getOrElse { emptyList() }
        .filter {
            // The prefix is tested on the base name, so files inside folders still match. Only
            // .backup files are listed, each .rsc being its companion.
            val n = it["name"].orEmpty().substringAfterLast('/')
            n.startsWith(RESTORE_PREFIX) && it["name"].orEmpty().endsWith(".backup")
        }
        .map {
            // Non-digit characters are stripped from the size, and an unparsable size becomes 0.
            RestorePoint(
                name = it["name"].orEmpty(),
                size = it["size"]?.filter(Char::isDigit)?.toLongOrNull() ?: 0,
                created = it["creation-time"].orEmpty(),
            )
        }
        .sortedByDescending { it.name } // plus récent d'abord (nom daté)

/** Supprime un point de restauration du routeur. */
suspend fun SetupEngine.deleteRestorePoint(p: RestorePoint): String {
    // Both the .backup file and the .rsc file with the same base name are removed by id; a failed
    // listing or removal throws.
    val base = p.name.removeSuffix(".backup")
    val files = client.listTable("/file").getOrThrow()
        .filter { it["name"] == "$base.backup" || it["name"] == "$base.rsc" }
    files.forEach { f -> f[".id"]?.let { client.removeRow("/file", it).getOrThrow() } }
    return "« $base » supprimé du routeur"
}

/** Restaure un point : RouterOS redémarre tout seul (/system/backup/load). */
suspend fun SetupEngine.restoreFrom(p: RestorePoint): String {
    // The load is detached because the router reboots during it.
    client.runDetached("/system/backup/load", mapOf("name" to p.name, "password" to "")).getOrThrow()
    return "restauration de « ${p.name.removeSuffix(".backup")} » lancée : le routeur redémarre (reconnectez-vous dans 1 à 2 minutes)"
}

// ─── Premier accès & compte perso ───

/** Change son propre mot de passe + se reconnecte avec. */
suspend fun SetupEngine.changeOwnPassword(newPassword: String): String {
    val me = config ?: error("non connecté")
    require(newPassword.length >= 8) { "8 caractères minimum" }
    // The lookup is an exact-name match against the live user list, and the call fails if the
    // account is gone. `setRouterPassword` handles the reconnect, and the recent-router entry for
    // this host is updated afterwards.
    val full = routerUsers().firstOrNull { it.name == me.username }
        ?: error("compte « ${me.username} » introuvable sur le routeur")
    val msg = setRouterPassword(full, newPassword) // gère la reconnexion
    RecentRouters.updatePassword(me.host, me.username, newPassword)
    return msg
}

// ─── Réinitialiser le routeur (remise d'usine logicielle) ───

/**
 * Lance la réinitialisation de la configuration (/system/reset-configuration).
 *  · defaults=true  → configuration MikroTik d'usine ; false → routeur vide, sans IP.
 *  · keepUsers      → si true, garde les comptes d'accès existants.
 */
suspend fun SetupEngine.resetConfiguration(defaults: Boolean, keepUsers: Boolean): String {
    config ?: error("non connecté")
    // `keep-users` is only sent when requested, and `no-defaults` is the inverse of `defaults`.
    val body = buildMap {
        put("skip-backup", "yes")
        put("no-defaults", if (defaults) "no" else "yes")
        if (keepUsers) put("keep-users", "yes")
    }
    val outcome = client.runDetached("/system/reset-configuration", body)
    if (outcome.isFailure) {
        // Vrai échec ou réseau coupé ? On sonde /system/identity :
        // · joignable → le routeur a refusé l'ordre (erreur remontée) ;
        // · muet 4 s  → la réinitialisation a coupé le réseau, traité comme un succès.
        val answered = kotlinx.coroutines.withTimeoutOrNull(4_000) {
            client.listTable("/system/identity").isSuccess
        } == true
        if (answered) throw outcome.exceptionOrNull()!!
    }
    disconnect()
    return if (defaults)
        "Configuration supprimée : le routeur redémarre avec la configuration MikroTik d'usine (192.168.88.1)."
    else
        "Configuration supprimée : le routeur redémarre vide (sans adresse IP) — ouvrez-le avec Winbox par son adresse MAC."
}

/** Mot de passe FORT (alphabet sans caractères ambigus). */
fun strongPassword(len: Int = 14): String {
    // The alphabet has 57 characters (24 uppercase without I/O, 25 lowercase without l, and the
    // digits 2–9). At the default length of 14 that gives about 14 × 5.83 ≈ 82 bits of entropy
    // from `SecureRandom`.
    val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789"
    val random = java.security.SecureRandom()
    return (1..len).map { alphabet[random.nextInt(alphabet.length)] }.joinToString("")
}
