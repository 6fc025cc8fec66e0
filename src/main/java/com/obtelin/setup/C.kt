/*
 * Holds the app's colour palette as shared Compose Color constants, each a 32-bit ARGB literal
 * whose leading FF makes it fully opaque, so every screen reads the same values.
 */
package com.obtelin.setup

import androidx.compose.ui.graphics.Color

/** Palette de couleurs sombre. */
object C {
    val Navy = Color(0xFF060F18)
    val Surface = Color(0xFF0F1C2A)
    val Elevated = Color(0xFF162638)
    val Magenta = Color(0xFFCC1E4A)
    val MagentaBright = Color(0xFFE91E63)
    val Cyan = Color(0xFF3CC6EE)
    val Success = Color(0xFF2FD39A)
    val Amber = Color(0xFFF5B841)
    val Error = Color(0xFFFF5C7A)
    val Muted = Color(0xFF7A8799)
    val Text = Color(0xFFF5F7FA)
    val Text2 = Color(0xFFA8B3C4)
    val Outline = Color(0xFF223447)
}
