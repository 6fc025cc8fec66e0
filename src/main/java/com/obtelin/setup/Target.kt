/*
 * Sealed type for targets; implementers must share this module and package, and each exposes a
 * label.
 */
package com.obtelin.setup

sealed interface Target {
    val label: String
}
