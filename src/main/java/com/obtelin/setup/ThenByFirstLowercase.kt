/*
 * Wraps another comparator and breaks its ties by the triples' first strings in lowercase, so
 * letter case never splits alphabetical order.
 */
package com.obtelin.setup

import java.util.Locale

/** Tri secondaire par premier élément en minuscules (équivalent de thenBy { it.first.lowercase() }). */
internal class ThenByFirstLowercase<T>(
    private val previous: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val primary = previous.compare(a, b)
        if (primary != 0) return primary
        @Suppress("UNCHECKED_CAST")
        val ka = (a as Triple<String, *, *>).first.lowercase(Locale.ROOT)
        @Suppress("UNCHECKED_CAST")
        val kb = (b as Triple<String, *, *>).first.lowercase(Locale.ROOT)
        return kotlin.comparisons.compareValues(ka, kb)
    }
}
