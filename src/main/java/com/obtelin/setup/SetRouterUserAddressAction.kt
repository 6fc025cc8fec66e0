/*
 * Suspends while setRouterUserAddress applies the address, passing its String result straight
 * back.
 */
package com.obtelin.setup

internal suspend fun setRouterUserAddressAction(
    engine: SetupEngine,
    user: RouterUser,
    address: String,
): String {
    return engine.setRouterUserAddress(user, address)
}
