/*
 * Scrolls the state by a drag delta multiplied by the given ratio.
 */
package com.obtelin.setup

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.scrollBy

suspend fun scrollByDrag(state: ScrollState, dy: Float, ratio: Float) {
    state.scrollBy(dy * ratio)
}
