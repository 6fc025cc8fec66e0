/*
 * Holds the ordered stages the app passes through, private to this file.
 */
package com.obtelin.setup

private enum class Phase { SPLASH, LOGIN, GATE, MAIN }
