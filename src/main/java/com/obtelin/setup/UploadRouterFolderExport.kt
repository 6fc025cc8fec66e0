/*
 * Uploads a local export folder to the remote directory named in the current portal settings,
 * writing each progress message into a UI state.
 */
package com.obtelin.setup

import androidx.compose.runtime.MutableState
import java.io.File

internal suspend fun uploadRouterFolderExport(
    engine: SetupEngine,
    folder: File,
    settingsState: MutableState<PortalSettings>,
    progressState: MutableState<String>,
): String {
    // The remote path is read once, when the call starts, so settings changed during the upload do
    // not change its target.
    val remotePath = settingsState.value.remoteDir
    return engine.uploadPortalFolder(folder, remotePath, true) {
        progressState.value = it
    }
}
