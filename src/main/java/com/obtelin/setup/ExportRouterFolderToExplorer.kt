/*
 * Downloads a router folder, opens the downloaded copy in the file explorer, and reports where it
 * was stored.
 */
package com.obtelin.setup

internal suspend fun exportRouterFolderToExplorer(engine: SetupEngine, f: RouterFolder): String {
    val files = engine.downloadPortalFolder(f.path)
    openInExplorer(files)
    return "copié dans ${files.absolutePath} (+ .zip)"
}
