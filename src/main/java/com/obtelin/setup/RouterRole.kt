/*
 * Maps each least-privilege role to a RouterOS user group and the set of policy rights that group
 * is given. of() turns a group name read back from the router into a role.
 */
package com.obtelin.setup

/**
 * Rôles "moindre privilège" : groupe RouterOS, libellé, description et
 * droits autorisés pour chaque rôle.
 */
enum class RouterRole(val group: String, val label: String, val description: String, val allow: Set<String>) {
    ADMIN("full", "Administrateur", "Tous les droits, y compris gérer les comptes",
        setOf("local", "telnet", "ssh", "ftp", "reboot", "read", "write", "policy", "test", "winbox", "password", "web", "sniff", "sensitive", "api", "romon", "rest-api")),
    TECH("jpc-technicien", "Technicien", "Configure tout (Winbox, SSH, app) mais ne gère pas les comptes",
        setOf("local", "ssh", "ftp", "reboot", "read", "write", "test", "winbox", "password", "web", "sniff", "sensitive", "api", "romon", "rest-api")),
    /**
     * The seller keeps api but not winbox, ssh or ftp, so it can only work through the
     * application's API connection.
     */
    SELLER("jpc-vendeur", "Vendeur de tickets", "Seulement par l'application ObteLin : tickets, ventes, sessions (pas de Winbox, pas de mots de passe)",
        setOf("read", "write", "test", "api", "password")),
    VIEWER("jpc-lecture", "Superviseur (lecture seule)", "Voit tout, ne modifie rien",
        setOf("read", "test", "winbox", "web", "api", "password"));

    companion object {
        /**
         * Returns null for any group not listed here, such as a custom group created on the
         * router.
         */
        fun of(group: String) = entries.firstOrNull { it.group == group }
    }
}
