/*
 * Pairs a refusal category with the message to show; group defaults to empty and fixCommand to
 * null, so a diagnosis built for one case sets only the fields it uses.
 */
package com.obtelin.setup

/** Diagnostic d'un refus de connexion. */
data class LoginDiagnosis(
    val kind: Kind,
    val message: String,
    val group: String = "",
    /** Commande de correction à afficher/copier. null = rien à proposer. */
    val fixCommand: String? = null,
) {
    enum class Kind {
        /** Mauvais identifiant/mot de passe. */
        WRONG_CREDENTIALS,

        /** Identifiants valides mais le groupe n'a pas la fonction API autorisée. */
        API_POLICY_MISSING,

        /** Service SSH injoignable. */
        SSH_UNAVAILABLE,

        /** Ne correspond à aucun cas connu. */
        UNKNOWN,
    }
}
