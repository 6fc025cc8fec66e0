/*
 * Runs TCP reachability probes on two capped slices of the IO dispatcher, so heavy sweeps cannot
 * starve critical probes.
 */
package com.obtelin.setup

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.InetSocketAddress
import java.net.Socket

/** Separate limited IO pools for critical probes and sweeps. */
object NetPools {
    /**
     * Each view caps its own blocking connects, so up to 48 critical and 64 sweep probes can run
     * together.
     */
    val critical = Dispatchers.IO.limitedParallelism(48)
    val sweep = Dispatchers.IO.limitedParallelism(64)

    /** TCP connect probe; false on blank host, invalid port or any connect failure. */
    suspend fun probe(host: String, port: Int, timeoutMs: Int, pool: CoroutineDispatcher = critical): Boolean {
        if (host.isBlank() || port !in 1..65535) return false
        return withContext(pool) {
            runCatching {
                Socket().use { s -> s.connect(InetSocketAddress(host, port), timeoutMs); true }
            }.getOrDefault(false)
        }
    }
}
