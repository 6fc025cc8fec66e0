/*
 * Immutable value holding a name, two integers w and h, and icon text.
 */
package com.obtelin.setup

data class SimDevice(val name: String, val w: Int, val h: Int, val icon: String)
