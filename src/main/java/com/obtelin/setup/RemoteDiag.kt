/*
 * Bundles remote diagnostic checks with router, gateway and status flags; the summaries below are
 * recomputed from checks on each read.
 */
package com.obtelin.setup

import com.obtelin.ticket.data.cloud.CloudRouter

/** Résultat du diagnostic à distance. */
data class RemoteDiag(
    val checks: List<RemoteCheck>,
    val cloud: CloudRouter?,
    val gateway: String,
    val installed: Boolean,
    val handshake: Boolean,
) {
    /**
     * Number of checks the app can repair itself.
     */
    val fixable get() = checks.count { it.fixable }
    /**
     * Any BAD check makes it unhealthy; an empty list counts as healthy.
     */
    val healthy get() = checks.none { it.state == RState.BAD }
}
