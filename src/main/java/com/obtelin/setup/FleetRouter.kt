/*
 * Describes a fleet router and derives from its host and ports the remote endpoints and a
 * prefilled RouterConfig. Computed properties give reachability, sharing status and a display
 * label; endpoints() formats each port via endpointOf, while remoteConfig reads host and ports
 * from effective(this) and credentials from the caller.
 */
package com.obtelin.setup

import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.stripCloudAccountSuffix

data class FleetRouter(
    val id: String,
    val name: String,
    val tunnelIp: String = "",
    val serverOnline: Boolean = false,
    val access: String = "owner",
    val owner: String = "",
    val vpsHost: String = "",
    val apiPort: Int = 0,
    val winboxPort: Int = 0,
    val sshPort: Int = 0,
    val webPort: Int = 0,
    val rosVersion: String = "",
    val lastSeen: String = "",
    val transport: String = "",
    val localHost: String = "",
    val board: String = "",
    /** Clé externe optionnelle. */
    val externalKey: String = ""
) {
    /**
     * The default apiPort of 0 keeps this false even when vpsHost is set.
     */
    val hasRemote: Boolean get() = vpsHost.isNotBlank() && apiPort in 1..65535

    /** Partagé avec moi par un autre membre du compte (ni propriétaire ni admin) ? */
    val shared: Boolean get() = !access.equals("owner", ignoreCase = true) && !access.equals("admin", ignoreCase = true)

    /**
     * A blank stripped name falls back to the raw name, then, for example, to "Routeur 7" for id
     * 7.
     */
    val label: String get() = stripCloudAccountSuffix(name).ifBlank { name.ifBlank { "Routeur $id" } }

    /**
     * Each entry is null unless vpsHost is set and its port is in 1..65535, so a winboxPort of 0
     * gives a null winbox.
     */
    fun endpoints(): RemoteEndpoints = RemoteEndpoints(
        api = endpointOf(apiPort),
        winbox = endpointOf(winboxPort),
        web = endpointOf(webPort),
        ssh = endpointOf(sshPort)
    )

    /**
     * Config pré-remplie pour joindre ce routeur via son endpoint public.
     * user/pass sont fournis par l'appelant.
     */
    fun remoteConfig(user: String, pass: String): RouterConfig {
        val f = effective(this)
        // An id of 12 becomes "fleet-12", and the host and ports come from f rather than from this
        // object's own fields.
        return RouterConfig(
            id = "fleet-$id",
            name = label,
            username = user,
            password = pass,
            isCloud = true,
            cloudDeviceId = "",
            vpsHost = f.vpsHost,
            apiPort = f.apiPort,
            winboxPort = f.winboxPort,
            sshPort = f.sshPort,
            webfigPort = f.webPort
        )
    }

    /** "hôte:port" si l'hôte est renseigné et le port valide, sinon null. */
    private fun endpointOf(p: Int): String? =
        if (vpsHost.isNotBlank() && p in 1..65535) "$vpsHost:$p" else null
}
