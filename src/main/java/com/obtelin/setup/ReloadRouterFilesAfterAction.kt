/*
 * Post-action refresh that makes exactly the same reload call as reloadRouterFiles, on the same
 * rows state.
 */
package com.obtelin.setup

import androidx.compose.runtime.MutableState

/** Après une action, rafraîchit la liste courante. */
internal suspend fun reloadRouterFilesAfterAction(
    engine: SetupEngine,
    rows: MutableState<List<Map<String, String>>>,
) {
    routerFilesPanelReload(engine, rows)
}
