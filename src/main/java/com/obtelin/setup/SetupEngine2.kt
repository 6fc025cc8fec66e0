/*
 * Suspend predicate that asks probePort whether host p1 answers on port p2, passing 1500 as the
 * limit.
 */
package com.obtelin.setup


internal class SetupEngine2 : suspend (String, Int) -> Boolean {
    override suspend operator fun invoke(p1: String, p2: Int): Boolean = NetPools.probe(p1, p2, 1500)
}
