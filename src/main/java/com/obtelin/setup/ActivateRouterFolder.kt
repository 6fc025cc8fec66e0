/*
 * Activates a router folder by its path through activatePortalDir and returns that call's result
 * string.
 */
package com.obtelin.setup

internal suspend fun activateRouterFolder(engine: SetupEngine, folder: RouterFolder): String =
    activatePortalDir(engine, folder.path)
