/*
 * Deletes a router path by name and returns the result text from deleteRouterPath unchanged.
 */
package com.obtelin.setup

internal suspend fun deleteRouterFolderPath(engine: SetupEngine, name: String): String =
    deleteRouterPath(engine, name)
