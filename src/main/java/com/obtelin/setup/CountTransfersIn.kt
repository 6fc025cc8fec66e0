package com.obtelin.setup

import androidx.compose.runtime.MutableState

/**
 * Counts the pending incoming transfers into [transfersIn]. When the fetch fails
 * or has no incoming list, the previous count is kept.
 */
internal suspend fun countTransfersIn(fleet: FleetService, transfersIn: MutableState<Int>) {
    // A failed Result becomes null here.
    val t = fleet.transfers().getOrNull()
    // Statuses pending, done, pending give 2; the match is exact and case-sensitive.
    transfersIn.value = t?.incoming?.count { it.status == "pending" } ?: transfersIn.value
}
