/*
 * Delegates straight to waitForRouter, returning its Boolean unchanged.
 */
package com.obtelin.setup

internal suspend fun SetupEngine.awaitRouter(): Boolean = waitForRouter()
