/*
 * Derives add-permission, a display label and a fill fraction from a used/max quota pair.
 */
package com.obtelin.setup

import kotlin.ranges.coerceIn

/** A quota usage row: used / max, a negative max meaning unlimited. */
data class Quota(val used: Int, val max: Int) {
    val unlimited: Boolean get() = max < 0
    val canAdd: Boolean get() = unlimited || used < max
    val label: String get() = if (unlimited) "$used / illimité" else "$used / $max"
    /**
     * Over-quota values clamp: used 5, max 4 gives 1f, and max 0 gives 0f.
     */
    val fraction: Float get() = if (unlimited || max <= 0) 0f else (used.toFloat() / max).coerceIn(0f, 1f)
}
