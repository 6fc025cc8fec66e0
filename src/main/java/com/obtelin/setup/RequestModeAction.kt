/*
 * Runs one device-mode request and writes the outcome into Compose state the caller owns. Success
 * sets the requested mode and time, and failure sets only the error, so a success leaves any
 * earlier error in place.
 */
package com.obtelin.setup

import com.obtelin.ticket.data.routeros.friendlyProvisionError
import com.obtelin.ticket.data.setup.RouterAutoSetup

/**
 * Requests the device mode for the audited router, records the requested mode and its time
 * or a readable error, then clears the busy flag.
 */
class RequestModeAction(private val engine: SetupEngine,
    private val audit: RouterAutoSetup.Audit,
    private val modeRequested: androidx.compose.runtime.MutableState<String?>,
    private val modeAt: androidx.compose.runtime.MutableState<Long>,
    private val modeError: androidx.compose.runtime.MutableState<String?>,
    private val modeBusy: androidx.compose.runtime.MutableState<Boolean>
) {
    suspend operator fun invoke() {
        engine.requestDeviceMode(audit).onSuccess { modeRequested.value = it; modeAt.value = System.currentTimeMillis() }
            .onFailure { modeError.value = friendlyProvisionError(it) }
        // Runs after either outcome, so the busy flag drops whether the request succeeded or
        // failed.
        modeBusy.value = false
    }
}
