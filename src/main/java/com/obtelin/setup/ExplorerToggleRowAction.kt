/*
 * Flips one row's disabled flag on the current menu path, stores any failure message in the shared
 * error state, then reloads the rows whether or not the change succeeded.
 */
package com.obtelin.setup

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/** Flips the "disabled" flag of the selected Explorer row, then reloads the rows. */
class ExplorerToggleRowAction(
    private val engine: SetupEngine,
    private val sel: Map<String, String>,
    private val menu: MutableState<ExplorerMenu>,
    private val selected: MutableState<String?>,
    private val error: MutableState<String?>,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val rows: MutableState<List<Map<String, String>>>
) {
    suspend fun run() {
        // Only "true" in the sel snapshot yields "no"; a missing key or "false" yields "yes". A
        // null selection throws here before anything is sent.
        engine.client.setRow(
            menu.value.path,
            selected.value!!,
            mapOf("disabled" to if (sel["disabled"] == "true") "no" else "yes")
        ).onFailure { error.value = it.message }
        loadExplorer(scope, loading, error, selected, engine, menu, rows)
    }
}
