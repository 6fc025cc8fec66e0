package com.obtelin.setup

/**
 * Contrôles **de première configuration** : compte sans mot de passe, `defconf` encore en place,
 * identité d'usine.
 */
data class FirstLogin(
    /** Compte concerné. */
    val user: String,
    val emptyPassword: Boolean,
    /** `defconf` est encore présent. */
    val defconf: Boolean,
    /** L'identité est encore celle d'usine. */
    val defaultIdentity: Boolean,
) {
    /** Vrai si le compte est sans mot de passe ou si `defconf` est encore là ; l'identité d'usine
     * seule ne suffit pas. */
    val show: Boolean get() = emptyPassword || defconf
}
