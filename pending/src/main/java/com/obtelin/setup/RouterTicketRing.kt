/*
 * Renders the snapshot's per-state ticket counts as a segmented ring.
 */
package com.obtelin.setup

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Anneau de répartition des tickets par état. */
@Composable
fun RouterTicketRing(snap: MutableState<RouterSnapshot>) {
    // Reading value subscribes this composable to snapshot changes, so it recomposes when the
    // snapshot is replaced.
    val s = snap.value
    // States absent from tickets count as 0.
    val seg = listOf(
        Triple("Neufs", s.tickets[UserState.NEW] ?: 0, C.cyan),
        Triple("En cours", s.tickets[UserState.RUNNING] ?: 0, C.success),
        Triple("Expirés", s.tickets[UserState.EXPIRED] ?: 0, C.error),
        Triple("Désactivés", s.tickets[UserState.DISABLED] ?: 0, C.muted),
    )
    // The centre repeats the NEW count, labelled as for sale.
    SegmentRing(
        segments = seg,
        centerTop = (s.tickets[UserState.NEW] ?: 0).toString(),
        centerBottom = "à vendre",
    )
}
