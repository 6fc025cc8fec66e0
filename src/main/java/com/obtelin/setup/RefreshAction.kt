/*
 * Bundles the Compose states that refresh fills, so a caller can reload them all with one call.
 */
package com.obtelin.setup

import com.obtelin.ticket.data.setup.RouterAutoSetup

/**
 * Reloads the audit, options, bridge ports and pending mode state through [refresh].
 */
class RefreshAction(private val engine: SetupEngine,
    private val audit: androidx.compose.runtime.MutableState<RouterAutoSetup.Audit?>,
    private val opts: androidx.compose.runtime.MutableState<RouterAutoSetup.Options?>,
    private val bridgePorts: androidx.compose.runtime.MutableState<Set<String>>,
    private val modeRequested: androidx.compose.runtime.MutableState<String?>
) {
    suspend operator fun invoke() {
        // MutableState objects are shared references, so refresh writes its results straight into
        // the caller's state.
        refresh(engine, audit, opts, bridgePorts, modeRequested)
    }


}
