/*
 * Loads the fleet for the account, seeded from the cached copy, and branches on the resulting
 * Result. Success saves the list and then either adopts an owner or opens the link dialog; failure
 * can only open the dialog.
 */
package com.obtelin.setup

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Single-router connect: persist the fresh fleet list, then adopt its owner device when one is
 * known, unless no longer connected, on a remote session, or already on a different router.
 * Otherwise, when a link was wanted and still connected, show the link dialog.
 */
class ConnectFlow(
    private val fleet: FleetService,
    private val account: CloudAccount,
    private val engine: SetupEngine,
    private val host: String,
    private val wantLink: Boolean,
    private val connected: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val activeFleet: MutableState<FleetRouter?>,
    private val linkMatch: MutableState<RouterIdentityKit.Match?>,
    private val linkDialog: MutableState<Boolean>,
) {
    suspend fun run() {
        // fold ensures each outcome leads to at most one UI change, either adoption or the dialog,
        // never both.
        fleet.load(FleetStore.cached(account.lastEmail)).fold(
            onSuccess = { list ->
                withContext(Dispatchers.IO) {
                    // The save runs on the IO dispatcher and completes before connected.value is
                    // reread, so a disconnect during the write skips adoption.
                    SaveFleetBlock(account, list).run()
                }
                val fresh = if (
                    connected.value &&
                    engine.remote == null &&
                    engine.config?.host == host
                ) {
                    // Only a local session whose config host still equals host queries accountOwner;
                    // a remote session or a different host yields null.
                    accountOwner(engine, list)
                } else {
                    null
                }
                if (fresh != null) {
                    adoptOwner(
                        engine,
                        scope,
                        activeFleet,
                        linkMatch,
                        host,
                        fresh,
                    )
                } else if (wantLink && connected.value) {
                    // This branch runs only when fresh is null, so the dialog never opens
                    // alongside adoption.
                    linkDialog.value = true
                }
            },
            onFailure = {
                if (wantLink && connected.value) {
                    // A failed load still offers linking, but only if it was wanted and the router
                    // is still connected.
                    linkDialog.value = true
                }
            },
        )
    }
}
