/*
 * Turns a remote's host and ports into host:port strings, null where unusable, and renders only
 * the present ones as copyable lines.
 */
package com.obtelin.setup

/**
 * Points d'accès à un routeur distant, prêts à copier et à afficher.
 * Construits depuis [CloudAccount.Remote] avec son hôte et ses ports.
 */
data class RemoteEndpoints(
    val api: String?,
    val winbox: String?,
    val web: String?,
    val ssh: String?,
) {
    /**
     * True when at least one endpoint passed validation.
     */
    val any get() = listOf(api, winbox, web, ssh).any { it != null }

    /** Texte prêt à copier (seulement les points disponibles). */
    fun text() = listOfNotNull(
        api?.let { "API $it" },
        winbox?.let { "Winbox $it" },
        web?.let { "WebFig http://$it" },
        ssh?.let { "SSH $it" },
    ).joinToString("\n")

    companion object {
        fun of(r: CloudAccount.Remote): RemoteEndpoints {
            val h = r.host
            // A blank host or a port outside 1..65535 gives null, so host "r1" with port 0 gives
            // null and with port 8291 gives "r1:8291".
            fun hp(p: Int) = if (h.isBlank() || p !in 1..65535) null else "$h:$p"
            return RemoteEndpoints(
                api = hp(r.apiPort),
                winbox = hp(r.winboxPort),
                web = hp(r.router.remoteWebPort),
                ssh = hp(r.sshPort),
            )
        }
    }
}
