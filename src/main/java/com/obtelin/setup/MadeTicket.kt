package com.obtelin.setup

/** Un ticket créé. */
data class MadeTicket(val user: String, val password: String, val profile: String) {
    /** Vrai en mode à usage unique (mot de passe vide ou égal à l'identifiant). */
    val single get() = password.isBlank() || password == user
}
