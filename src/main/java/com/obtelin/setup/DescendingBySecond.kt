/*
 * Orders triples by second element, largest first, by passing the arguments to compareValues in
 * swapped order.
 */
package com.obtelin.setup

/** Comparateur décroissant sur le second élément (équivalent de compareByDescending { it.second }). */
internal object DescendingBySecond : Comparator<Triple<*, Comparable<Any>?, *>> {
    override fun compare(a: Triple<*, Comparable<Any>?, *>, b: Triple<*, Comparable<Any>?, *>): Int =
        compareValues(b.second, a.second)
}
