/*
 * Makes a 16dp strip at the right edge act as a scroll track: each event updates the hover flag,
 * and a press in the strip runs an inner loop that scrolls by every move, scaled, until release.
 */
package com.obtelin.setup

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

suspend fun AwaitPointerEventScope.handleScrollDrag(
    hover: MutableState<Boolean>,
    state: ScrollState,
    scope: CoroutineScope
) {
    // Width of the draggable strip along the right edge
    val jpEventTrackPx = 16.dp.toPx()
    var dragY = 0f
    var dragRatio = 0f
    while (true) {
        val ev = awaitPointerEvent()
        val change = ev.changes.firstOrNull() ?: continue
        val vpW = size.width.toFloat()
        val inJpTrack = change.position.x >= vpW - jpEventTrackPx
        hover.value = inJpTrack && ev.type != PointerEventType.Exit
        if (ev.type == PointerEventType.Press) {
            if (inJpTrack && state.maxValue > 0) {
                change.consume()
                val vh = size.height.toFloat()
                // Maps track pixels to content pixels: viewport 400 with maxValue 800 gives
                // (400+800)/400 = 3, so a 10px drag scrolls 30px.
                dragRatio = (vh + state.maxValue) / vh
                dragY = change.position.y
                while (true) {
                    val move = awaitPointerEvent()
                    val mc = move.changes.firstOrNull() ?: break
                    // A release or missing change ends the drag and returns to the outer hover
                    // loop.
                    if (!mc.pressed) break
                    val newY = mc.position.y
                    val dy = newY - dragY
                    dragY = newY
                    mc.consume()
                    // scrollBy suspends, so launching it in scope keeps this loop receiving
                    // events.
                    scope.launch { scrollByDrag(state, dy, dragRatio) }
                }
            }
        }
    }
}
