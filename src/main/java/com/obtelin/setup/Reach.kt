/*
 * Derives online status, a latency and a route label from reachability flags, always preferring
 * local over remote.
 */
package com.obtelin.setup

/**
 * Reachability model: reached locally, remotely, or not at all.
 *
 * [path] names the route in use; a negative latency means it is unknown.
 */
data class Reach(
    val local: Boolean,
    val remote: Boolean,
    val hasRemote: Boolean,
    val localMs: Int = -1,
    val remoteMs: Int = -1,
    val lanHost: String = "",
    val edge: Boolean = false,
) {
    val online: Boolean get() = local || remote
    /**
     * If local is true but localMs is -1 and remote is true, this yields remoteMs; otherwise -1.
     */
    val latencyMs: Int get() = if (local && localMs >= 0) localMs else if (remote) remoteMs else -1
    /**
     * Branch order makes local win over remote.
     */
    val path: String get() = when {
        local             -> "Local"
        remote && edge    -> "Distant · Cloudflare"
        remote            -> "Distant"
        else              -> "Hors ligne"
    }
}
