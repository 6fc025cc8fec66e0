/*
 * Removes the selected row from the current menu path with a removeRow call, records any failure
 * message in the error state, then rereads the rows.
 */
package com.obtelin.setup

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/** Removes the selected row from the current Explorer menu, then reloads the rows. */
class ExplorerRemoveFromPanelAction(
    private val engine: SetupEngine,
    private val menu: MutableState<ExplorerMenu>,
    private val selected: MutableState<String?>,
    private val error: MutableState<String?>,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val rows: MutableState<List<Map<String, String>>>
) {
    suspend fun run() {
        // Requires a non-null selection; a null one throws before the request.
        engine.client.removeRow(
            menu.value.path,
            selected.value!!
        ).onFailure { error.value = it.message }
        loadExplorer(scope, loading, error, selected, engine, menu, rows)
    }
}
