/*
 * Sealed selector whose implementations each expose a string key identifying the selection.
 */
package com.obtelin.setup

sealed interface Who {
    val key: String
}
