/*
 * Downloads a router folder to this PC, saves the copy as the default portal settings, and pushes
 * those settings into the UI state.
 */
package com.obtelin.setup

import androidx.compose.runtime.MutableState
import java.io.File

internal suspend fun copyRouterFolderToPc(
    engine: SetupEngine,
    f: RouterFolder,
    settingsState: MutableState<PortalSettings>,
): String {
    // The local folder is named after the last path segment, so a/b/c lands in bibliotheque/c
    // under routerExportsDir.
    val localDir = File(PortalFolderKit.routerExportsDir(), "bibliotheque/${f.path.substringAfterLast('/')}")
    val exported = engine.downloadPortalFolder(f.path, localDir, false)
    val portal = PortalSettings(true, exported.absolutePath, f.path.substringAfterLast('/'))
    // The settings are saved before the state is set, so the UI shows only settings that were
    // persisted.
    PortalSettings.save(portal)
    settingsState.value = portal
    return "« ${f.path} » copié sur ce PC et choisi comme portail par défaut de vos mises en service"
}
