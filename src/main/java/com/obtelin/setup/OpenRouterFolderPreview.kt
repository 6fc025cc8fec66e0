/*
 * Downloads a router folder into its preview cache, opens that copy in the preview window, and
 * returns a French status message.
 */
package com.obtelin.setup

internal suspend fun openRouterFolderPreview(engine: SetupEngine, f: RouterFolder): String {
    val target = PortalPreview.cacheFor(f.path)
    val downloaded = engine.downloadPortalFolder(f.path, target, false)
    PortalPreview.open(downloaded)
    return "« ${f.path} » ouvert dans la fenêtre d'aperçu"
}
