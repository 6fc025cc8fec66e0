/*
 * Loops over pointer events forever, writing the first pointer's x into hoverX so observers can
 * follow it across the chart.
 */
package com.obtelin.setup

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType

suspend fun AwaitPointerEventScope.trackAreaChartHover(hoverX: MutableState<Float?>) {
    while (true) {
        val ev = awaitPointerEvent()
        // Null when the pointer exits or an event carries no changes.
        val x: Float? = when {
            ev.type == PointerEventType.Exit -> null
            else -> ev.changes.firstOrNull()?.position?.x
        }
        hoverX.value = x
    }
}
