/*
 * Activates a router folder by its path through activatePortalDir and returns that call's result
 * string.
 */
package com.obtelin.setup

internal suspend fun activateRouterFolder(engine: SetupEngine, f: RouterFolder): String =
    activatePortalDir(engine, f.path)
