/*
 * Internal immutable value of five floats, x, y, vx, vy and r, compared by value.
 */
package com.obtelin.setup

internal data class SplashNode(val x: Float, val y: Float, val vx: Float, val vy: Float, val r: Float)
