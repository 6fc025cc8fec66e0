/*
 * Downloads a router folder, opens the downloaded copy in the file explorer, and reports where it
 * was stored.
 */
package com.obtelin.setup

internal suspend fun exportRouterFolderToExplorer(engine: SetupEngine, f: RouterFolder): String {
    val folder = engine.downloadPortalFolder(f.path)
    openInExplorer(folder)
    return "copié dans ${folder.absolutePath} (+ .zip)"
}
