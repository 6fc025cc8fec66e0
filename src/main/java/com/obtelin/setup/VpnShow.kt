/*
 * Closed set of two VPN setups: Wg (name, config text) or L2tp credentials.
 */
package com.obtelin.setup

sealed interface VpnShow {
    data class Wg(val name: String, val config: String) : VpnShow
    data class L2tp(val user: String, val pass: String, val server: String, val psk: String) : VpnShow
}
