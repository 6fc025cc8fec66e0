/*
 * Downloads the current router folder into its preview cache, opens it in the preview window and
 * returns a status line.
 */
package com.obtelin.setup

import androidx.compose.runtime.MutableState

/** Ouvre le dossier courant dans la fenêtre d'aperçu. */
internal suspend fun openCwdPreview(
    engine: SetupEngine,
    cwd: MutableState<String>,
): String {
    val folder = engine.downloadPortalFolder(cwd.value, PortalPreview.cacheFor(cwd.value), false)
    PortalPreview.open(folder)
    return "/${cwd.value} ouvert dans la fenêtre d'aperçu"
}
