/*
 * Holds one interface's IPv4 address and prefix; network and contains() both mask with
 * LanKit.mask(prefix), so membership is an equality of masked values.
 */
package com.obtelin.setup

/**
 * Un réseau local : une interface réseau, son adresse et la longueur de son préfixe.
 */
data class LocalNet(
    /** Nom de l'interface. */
    val iface: String,
    /** Adresse Ipv4 de cette interface. */
    val address: String,
    val prefix: Int,
) {
    val network: Long get() = LanKit.ip(address) and LanKit.mask(prefix)

    /** Vrai si [ip] appartient à ce même réseau local que cette interface. */
    fun contains(ip: String): Boolean {
        // Text that LanKit.ipOrNull rejects yields false instead of an exception.
        val l = LanKit.ipOrNull(ip) ?: return false
        return (l and LanKit.mask(prefix)) == network
    }

    /** Libellé court de l'interface. */
    val label: String get() = "$iface · $address/$prefix"
}
