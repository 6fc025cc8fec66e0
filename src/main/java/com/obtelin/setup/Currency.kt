/*
 * Reads and saves the tariff currency in the "plans" preferences node, defaulting to "CDF".
 */
package com.obtelin.setup

/** Devise des tarifs (persistée). */
object Currency {
    private val prefs get() = RouterScope.prefs("plans")
    fun load(): String = prefs.get("currency", "CDF")
    fun save(v: String): Result<Unit> = runCatching { prefs.put("currency", v); prefs.flush() }
}
