/*
 * Resolves host names for the JVM by wrapping the built-in resolver. The system lookup runs first
 * on a daemon pool thread and is limited to 2.5 s. A non-empty answer is stored in DnsMemory.
 * Otherwise remembered addresses are used, then DNS over HTTPS.
 */
package com.obtelin.setup

import java.net.Inet4Address
import java.net.InetAddress
import java.net.spi.InetAddressResolver
import java.net.spi.InetAddressResolver.LookupPolicy
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.stream.Stream

/**
 * Résolveur DNS résilient : on interroge le résolveur système (délai 2,5 s) ; s'il échoue, on
 * retombe sur les adresses mémorisées pour l'hôte ([DnsMemory]), puis sur DNS sur HTTPS.
 */
class ResilientDns(private val system: InetAddressResolver) : InetAddressResolver {

  override fun lookupByName(host: String, policy: LookupPolicy): Stream<InetAddress> {
    // This is true when the lookup policy accepts IPv4 addresses.
    val v4 = (policy.characteristics() and LookupPolicy.IPV4) != 0
    val fromSystem =
        runCatching {
          // A timeout or exception becomes null through runCatching, and an empty answer is
          // treated the same way. After a timeout the task is not cancelled and keeps running on
          // its pool thread.
          pool.submit<List<InetAddress>> { system.lookupByName(host, policy).toList() }
              .get(2_500, TimeUnit.MILLISECONDS)
        }
            .getOrNull()
            ?.takeIf { it.isNotEmpty() }
    if (fromSystem != null) {
      DnsMemory.remember(host, fromSystem)
      return order(fromSystem, policy).stream()
    }
    // 1) mémoire ; 2) plan B : DNS sur HTTPS ([DnsMemory.overHttps]).
    val mem =
        DnsMemory.recall(host).ifEmpty {
          DnsMemory.overHttps(host).also { if (it.isNotEmpty()) DnsMemory.remember(host, it) }
        }
    // Fallback addresses are returned only when IPv4 is allowed; otherwise the system resolver is
    // called again with no time limit.
    if (mem.isNotEmpty() && v4) return order(mem, policy).stream()
    // Besoin IPv6 ou zéro donnée : on rend la main au résolveur système.
    return system.lookupByName(host, policy)
  }

  override fun lookupByAddress(addr: ByteArray): String = system.lookupByAddress(addr)

  /**
   * Unless IPV6_FIRST is set, IPv4 addresses are moved first; sortedBy is stable, so order within
   * each family is kept.
   */
  private fun order(list: List<InetAddress>, policy: LookupPolicy): List<InetAddress> =
      if ((policy.characteristics() and LookupPolicy.IPV6_FIRST) != 0) list
      else list.sortedBy { if (it is Inet4Address) 0 else 1 }

  companion object {
    /**
     * The pool is shared by all instances, and its threads are daemons so a hanging lookup never
     * keeps the JVM alive.
     */
    private val pool = Executors.newCachedThreadPool { r ->
      Thread(r, "jpc-dns").apply { isDaemon = true }
    }
  }
}
