/*
 * Orders consumers largest bytes first by comparing b against a, reversing ascending order.
 */
package com.obtelin.setup

/** Trie les consommateurs par octets consommés, du plus grand au plus petit. */
class BytesDescending<T> : Comparator<Consumer> {
    override fun compare(a: Consumer, b: Consumer): Int =
        compareValuesBy(b, a) { it.bytes }
}
