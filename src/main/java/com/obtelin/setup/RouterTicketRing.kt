/*
 * Renders the snapshot's per-state ticket counts as a segmented ring.
 */
package com.obtelin.setup

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Anneau de répartition des tickets par état. */
@Composable
fun RouterTicketRing(snap: MutableState<RouterSnapshot>) {
    // Reading value subscribes this composable to snapshot changes, so it recomposes when the
    // snapshot is replaced.
    val s = snap.value
    // States absent from tickets count as 0.
    val seg = listOf(
        Triple("Neufs", s.tickets[UserState.NEW] ?: 0, C.Cyan),
        Triple("En cours", s.tickets[UserState.RUNNING] ?: 0, C.Success),
        Triple("Expirés", s.tickets[UserState.EXPIRED] ?: 0, C.Error),
        Triple("Désactivés", s.tickets[UserState.DISABLED] ?: 0, C.Muted),
    )
    // The centre repeats the NEW count, labelled as for sale.
    SegmentRing(
        segments = seg,
        centerTop = (s.tickets[UserState.NEW] ?: 0).toString(),
        centerBottom = "à vendre",
    )
}

/** Anneau en arcs proportionnels à chaque segment, deux lignes au centre, légende dessous. */
@Composable
fun SegmentRing(segments: List<Triple<String, Int, Color>>, centerTop: String, centerBottom: String) {
    val total = segments.sumOf { it.second }
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Box(Modifier.size(150.dp), contentAlignment = Alignment.Center) {
            Canvas(Modifier.fillMaxSize().padding(8.dp)) {
                val stroke = Stroke(width = 18.dp.toPx())
                if (total == 0) drawArc(C.Outline, 0f, 360f, false, style = stroke)
                var start = -90f
                segments.filter { it.second > 0 }.forEach { (_, n, color) ->
                    val sweep = 360f * n / total
                    drawArc(color, start, sweep, false, style = stroke)
                    start += sweep
                }
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(centerTop, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                Text(centerBottom, color = C.Text2, fontSize = 12.sp)
            }
        }
        segments.forEach { (label, n, color) ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Box(Modifier.size(10.dp).background(color, CircleShape))
                Text("$label : $n", color = C.Text2, fontSize = 13.sp)
            }
        }
    }
}
