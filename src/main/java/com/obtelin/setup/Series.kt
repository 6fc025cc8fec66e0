/*
 * Holds one chart line: a label, its float points and its Compose color.
 */
package com.obtelin.setup

import androidx.compose.ui.graphics.Color

internal data class Series(val label: String, val points: List<Float>, val color: Color)
