/*
 * Asks the client to make the selected DHCP lease static by its .id, records any failure message
 * in the error state, then reloads the current menu's rows.
 */
package com.obtelin.setup

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/** Turns the selected DHCP lease into a static one, then reloads the Explorer rows. */
class ExplorerMakeStaticAction(
    private val engine: SetupEngine,
    private val selected: MutableState<String?>,
    private val error: MutableState<String?>,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val menu: MutableState<ExplorerMenu>,
    private val rows: MutableState<List<Map<String, String>>>
) {
    suspend fun run() {
        // A null selection throws here before the call is made.
        engine.client.call(
            "/ip/dhcp-server/lease/make-static",
            mapOf(".id" to selected.value!!)
        ).onFailure { error.value = it.message }
        // The reload runs after a failed call too, so the rows are reread either way.
        loadExplorer(scope, loading, error, selected, engine, menu, rows)
    }
}
