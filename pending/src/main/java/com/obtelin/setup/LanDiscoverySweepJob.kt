/*
 * Launches one coroutine per distinct host, throttled by a shared semaphore, and returns the
 * responding addresses in host order.
 */
package com.obtelin.setup

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/** 仮想でない全 LAN のホストを 8291 / 8728 で探査し、応答したアドレスを返す。 */
private suspend fun sweepJob(nets: List<LocalNet>): List<String> = coroutineScope {
    // At most 64 probes run at once.
    val gate = Semaphore(64)
    nets.filterNot { LanKit.isVirtual(it.iface) }.flatMap { LanKit.hosts(it) }.distinct().map { ip ->
        async {
            gate.withPermit {
                // The second port is tried only when the first fails.
                if (NetPools.probe(ip, 8291, 350, NetPools.sweep) ||
                    NetPools.probe(ip, 8728, 350, NetPools.sweep)
                ) ip else null
            }
        }
    }.awaitAll().filterNotNull()
}
