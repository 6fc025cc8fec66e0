package com.obtelin.setup

/**
 * Bilan d'une vérification du chemin qui mène au serveur.
 *
 *  - [serverOk]   : un service du serveur répond (joignable ✔).
 *  - [webOk]      : un site web généraliste répond. Sert à distinguer un
 *                   blocage du seul serveur d'une coupure complète.
 *  - [serverBlocked] : serveur injoignable MAIS Internet OK → route bloquée
 *                   vers le serveur (cible de réparation).
 *  - [offline]    : ni le serveur ni Internet ne répondent.
 */
data class PathReport(
    val serverHost: String,
    val serverIp: String,
    val serverOk: Boolean,
    val webOk: Boolean,
    val gateway: String,
    val rejectedBy: String?,
    val at: Long = System.currentTimeMillis(),
    /** Indicateur Internet. Par défaut déduit de webOk ou serverOk. */
    val internetOk: Boolean = webOk || serverOk,
) {
    /** Serveur injoignable mais Internet OK → route bloquée. */
    val serverBlocked: Boolean get() = !serverOk && (webOk || internetOk)

    /** Ni serveur ni Internet ne répondent. */
    val offline: Boolean get() = !serverOk && !webOk && !internetOk
}
