/*
 * Uploads the zone's folder when it uses one, otherwise deploys its portal design or the loaded
 * default.
 */
package com.obtelin.setup

internal suspend fun SetupEngine.deployPortalOrFolder(x: SetupEngine.Extras): String {
        ensureLive()
        val folder = x.zone.folder
        return if (x.zone.usesFolder && folder != null) uploadPortalFolder(folder.folder!!, folder.remoteDir, true)
        else deployPortal(x.zone.portal ?: PortalDesign.load())
}
