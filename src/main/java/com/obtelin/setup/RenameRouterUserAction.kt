/*
 * Suspends while renameRouterUser applies the new name, passing its String result straight back.
 */
package com.obtelin.setup

internal suspend fun renameRouterUserAction(
    engine: SetupEngine,
    user: RouterUser,
    name: String,
): String {
    return engine.renameRouterUser(user, name)
}
