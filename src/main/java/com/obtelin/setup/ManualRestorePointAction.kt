/*
 * Saves a restore point labelled "manuel" and returns saveRestorePoint's message unchanged.
 */
package com.obtelin.setup

internal suspend fun manualRestorePointAction(engine: SetupEngine): String =
    engine.saveRestorePoint("manuel")
