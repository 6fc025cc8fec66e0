/*
 * Describes a rectangle by position and size, with an optional DeviceAccess accent that is null
 * when none applies.
 */
package com.obtelin.setup

data class CBox(val x: Float, val y: Float, val w: Float, val h: Float, val accent: DeviceAccess?)
