/*
 * Registers ResilientDns with the JDK resolver SPI, wrapping the built-in resolver handed over in
 * the configuration.
 */
package com.obtelin.setup

import java.net.spi.InetAddressResolver
import java.net.spi.InetAddressResolverProvider

/** Fournisseur SPI du [ResilientDns]. */
class ResilientDnsProvider : InetAddressResolverProvider() {
  override fun get(configuration: Configuration): InetAddressResolver =
      ResilientDns(configuration.builtinResolver())

  override fun name(): String = "obtelin-resilient-dns"
}
