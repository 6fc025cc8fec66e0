/*
 * Pairs a tool name and hint with a launch action that returns true or false.
 */
package com.obtelin.setup

internal data class ScreenTool(val name: String, val hint: String, val launch: () -> Boolean)
