/*
 * Uploads the zone's folder when it uses one, otherwise deploys its portal design or the loaded
 * default.
 */
package com.obtelin.setup

internal suspend fun SetupEngine.deployPortalOrFolder(extras: SetupEngine.Extras): String {
        ensureLive()
        val folder = extras.zone.folder
        return if (extras.zone.usesFolder && folder != null) uploadPortalFolder(folder.folder!!, folder.remoteDir, true)
        else deployPortal(extras.zone.portal ?: PortalDesign.load())
}
