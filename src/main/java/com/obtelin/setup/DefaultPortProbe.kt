/*
 * Suspend predicate that asks NetPools.probe whether host answers on port, passing 1500 as the
 * limit.
 */
package com.obtelin.setup


internal class DefaultPortProbe : suspend (String, Int) -> Boolean {
    override suspend operator fun invoke(host: String, port: Int): Boolean = NetPools.probe(host, port, 1500)
}
