/*
 * Suspends while setRouterPassword updates the user's password, passing its String result back.
 */
package com.obtelin.setup

internal suspend fun setRouterPasswordAction(
    engine: SetupEngine,
    user: RouterUser,
    password: String,
): String {
    return engine.setRouterPassword(user, password)
}
