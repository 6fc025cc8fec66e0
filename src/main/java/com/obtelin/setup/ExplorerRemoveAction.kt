/*
 * Deletes the selected row from the current menu's path, puts any failure message into the shared
 * error state, then reloads the rows.
 */
package com.obtelin.setup

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/** Removes the selected row from the current Explorer menu, then reloads the rows. */
class ExplorerRemoveAction(
    private val engine: SetupEngine,
    private val menu: MutableState<ExplorerMenu>,
    private val selected: MutableState<String?>,
    private val error: MutableState<String?>,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val rows: MutableState<List<Map<String, String>>>
) {
    suspend fun run() {
        // A null selection throws here, before the request is sent.
        engine.client.removeRow(
            menu.value.path,
            selected.value!!
        ).onFailure { error.value = it.message }
        // The reload runs after a failed removal too, so the rows are reread either way.
        loadExplorer(scope, loading, error, selected, engine, menu, rows)
    }
}
