/*
 * Deletes the given restore point and returns deleteRestorePoint's message as the action's result.
 */
package com.obtelin.setup

internal suspend fun deleteRestorePointAction(engine: SetupEngine, point: RestorePoint): String =
    engine.deleteRestorePoint(point)
