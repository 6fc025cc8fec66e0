/*
 * Removes every VPN through the engine's VPN service and returns that service's string result.
 */
package com.obtelin.setup

internal suspend fun removeAllVpn(engine: SetupEngine): String =
    vpnService(engine).removeAll()
