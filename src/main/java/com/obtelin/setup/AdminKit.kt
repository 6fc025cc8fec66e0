/*
 * Pure helpers for RouterOS admin setup: they build group policy strings, recover permission names
 * from a full policy, validate account names, score password strength, and pick install modes and
 * feature labels. Nothing here holds state. A policy string made by policy can be fed back through
 * knownPolicies to get the set of known permissions for the next policy call.
 */
package com.obtelin.setup

import com.obtelin.ticket.data.setup.RouterAutoSetup

/** Logique pure du kit admin (testable sans Android). */
object AdminKit {

    /** Politique groupe RouterOS : permissions du rôle, puis toutes les autres
     *  permissions connues, niées avec « ! ». */
    fun policy(role: RouterRole, known: Set<String>): String {
        // An empty known set falls back to the ADMIN role's permissions, so the string still lists
        // every permission.
        val all = if (known.isEmpty()) RouterRole.ADMIN.allow else known
        // Granted names come first, then denied ones, each keeping its order from all. Role
        // permissions missing from all are dropped. For example, allow {read} with known {read,
        // write} gives "read,!write".
        return (all.filter { it in role.allow } + all.filterNot { it in role.allow }.map { "!$it" })
            .joinToString(",")
    }

    /** Noms des permissions d'une politique complète, sans les préfixes « ! ». */
    fun knownPolicies(fullPolicy: String): Set<String> =
        fullPolicy.split(',').map { it.trim().removePrefix("!") }.filter { it.isNotBlank() }.toSet()

    /**
     * The whole string must be 2 to 32 characters: letters, digits, dot, underscore, at sign or
     * hyphen.
     */
    fun validName(v: String): Boolean = Regex("^[A-Za-z0-9._@-]{2,32}$").matches(v)

    /** Force 1..4 pour la jauge (0 si vide). */
    fun strength(p: String): Int {
        if (p.isEmpty()) return 0
        var s = 0
        // Each test adds one point, and the result is raised to at least 1. "Password12" has 10
        // characters, letters with digits, and mixed case, which gives 3.
        if (p.length >= 8) s++
        if (p.length >= 12) s++
        if (p.any { it.isDigit() } && p.any { it.isLetter() }) s++
        if (p.any { !it.isLetterOrDigit() } || (p.any { it.isUpperCase() } && p.any { it.isLowerCase() })) s++
        return s.coerceIn(1, 4)
    }

    /** Modes d'installation proposés selon la version. */
    fun modes(version: String): List<Pair<String, String>> =
        if (RouterAutoSetup.fullModeName(version) == "advanced") listOf(
            "advanced" to "Avancé — toutes les fonctions (recommandé pour une zone Wi-Fi)",
            "basic" to "Basique — sans conteneurs ni outils avancés",
            "home" to "Maison — fonctions réduites (hotspot et planificateur coupés)",
            "rose" to "ROSE — stockage (disques, conteneurs)",
        ) else listOf(
            "enterprise" to "Entreprise — toutes les fonctions (recommandé)",
            "home" to "Maison — fonctions réduites",
        )

    /**
     * A linked map keeps the features in insertion order for display.
     */
    val FEATURE_LABELS = linkedMapOf(
        "hotspot" to "Hotspot (portail)", "scheduler" to "Planificateur (expiration)",
        "fetch" to "Fetch (mises à jour, accès distant)", "container" to "Conteneurs",
        "socks" to "Proxy SOCKS", "proxy" to "Proxy web", "bandwidth-test" to "Test de débit",
        "traffic-gen" to "Générateur de trafic", "sniffer" to "Analyse de paquets",
        "ipsec" to "IPsec", "romon" to "RoMON", "smb" to "Partage SMB", "email" to "E-mail",
        "zerotier" to "ZeroTier", "pptp" to "PPTP", "l2tp" to "L2TP",
        "partitions" to "Partitions", "routerboard" to "Réglages RouterBOARD",
        "install-any-version" to "Installer toute version",
    )
}
