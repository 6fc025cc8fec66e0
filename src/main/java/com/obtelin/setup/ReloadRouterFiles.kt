/*
 * Refreshes the router file listing by handing the engine and the shared rows state to
 * routerFilesPanelReload.
 */
package com.obtelin.setup

import androidx.compose.runtime.MutableState

/** Recharge le listing des fichiers du routeur. */
internal suspend fun reloadRouterFiles(
    engine: SetupEngine,
    rows: MutableState<List<Map<String, String>>>,
) {
    routerFilesPanelReload(engine, rows)
}
