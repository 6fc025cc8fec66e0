/*
 * Holds one check result: whether it passed, its title and its fix text.
 */
package com.obtelin.setup

internal data class SecCheck(val ok: Boolean, val title: String, val fix: String)
