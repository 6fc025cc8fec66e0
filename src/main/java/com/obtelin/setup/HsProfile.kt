/*
 * Holds one hotspot profile's settings and derives two flags from its mode and name.
 */
package com.obtelin.setup

/** A hotspot user profile. */
data class HsProfile(
    val name: String,      // hotspot profile name, e.g. 1Mbps
    val rate: String,      // rate-limit, e.g. "1M/2M" (may be empty)
    val shared: String,    // shared-users
    val validity: String?, // e.g. "30d"
    val price: String?,    // e.g. "6000"
    val engine: Boolean,
    val mode: String? = null, // "pause" marks the profile as paused
) {
    val paused get() = mode == "pause"
    /**
     * Case-sensitive suffix test, so "1Mbps-FUP" is not flagged.
     */
    val fup get() = name.endsWith("-fup")
}
