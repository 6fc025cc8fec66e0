/*
 * Exposes waitForRouter under this name, returning its Boolean unchanged.
 */
package com.obtelin.setup

internal suspend fun SetupEngine.awaitRouterCheck(): Boolean = waitForRouter()
