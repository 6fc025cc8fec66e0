/*
 * Suspends while setService switches the service on or off, returning its String result.
 */
package com.obtelin.setup

internal suspend fun setServiceEnabled(
    engine: SetupEngine,
    service: RouterService,
    on: Boolean,
): String {
    return engine.setService(service, on)
}
