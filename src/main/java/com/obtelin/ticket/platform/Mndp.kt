/*
 * MikroTik Neighbor Discovery (MNDP, UDP 5678): sends a discovery request and collects the
 * announcements that come back, on the request's own port and on 5678 when that port is free.
 * A packet is a 4-byte header then TLVs (2-byte type, 2-byte length, value, big-endian).
 * The request goes to OBTELIN_MNDP_ADDR when set, otherwise to the broadcast address.
 */
package com.obtelin.ticket.platform

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/** Un équipement qui s'est annoncé par MNDP. */
data class MndpDevice(
    val ip: String,
    val mac: String,
    val identity: String,
    val version: String,
    val platform: String,
    val board: String,
    val softwareId: String,
    val iface: String,
    val uptimeSec: Long,
)

/** Lit une annonce MNDP ; null si le paquet n'en est pas une. */
fun parseMndp(data: ByteArray, len: Int = data.size, from: String = ""): MndpDevice? {
    if (len <= 4) return null
    val b = ByteBuffer.wrap(data, 0, len).order(ByteOrder.BIG_ENDIAN).position(4)
    val f = HashMap<Int, ByteArray>()
    while (b.remaining() >= 4) {
        val type = b.short.toInt() and 0xFFFF
        val l = b.short.toInt() and 0xFFFF
        if (l > b.remaining()) return null
        f[type] = ByteArray(l).also { b.get(it) }
    }
    fun s(t: Int) = f[t]?.decodeToString()?.trim().orEmpty()
    val mac = f[1]?.takeIf { it.size == 6 }?.joinToString(":") { "%02X".format(it) }.orEmpty()
    if (mac.isEmpty() && s(5).isEmpty()) return null
    return MndpDevice(
        ip = f[17]?.takeIf { it.size == 4 }?.let { InetAddress.getByAddress(it).hostAddress } ?: from,
        mac = mac, identity = s(5), version = s(7), platform = s(8), board = s(12), softwareId = s(11), iface = s(16),
        uptimeSec = f[10]?.takeIf { it.size == 4 }?.let { ByteBuffer.wrap(it).order(ByteOrder.LITTLE_ENDIAN).int.toLong() and 0xFFFFFFFFL } ?: 0,
    )
}

/** Découverte MNDP pendant [timeoutMs] ; un appareil par MAC (ou identité). */
suspend fun discoverMndp(timeoutMs: Int): List<MndpDevice> = coroutineScope {
    val target = InetAddress.getByName(System.getenv("OBTELIN_MNDP_ADDR")?.ifBlank { null } ?: "255.255.255.255")
    val sockets = listOfNotNull(
        DatagramSocket(),
        runCatching { DatagramSocket(null).apply { reuseAddress = true; bind(InetSocketAddress(5678)) } }.getOrNull(),
    )
    try {
        sockets.forEach { it.broadcast = true; it.soTimeout = 200 }
        sockets[0].send(DatagramPacket(ByteArray(4), 4, target, 5678))
        val until = System.currentTimeMillis() + timeoutMs
        sockets.map { s ->
            async(Dispatchers.IO) {
                val out = ArrayList<MndpDevice>()
                val buf = ByteArray(1500)
                while (System.currentTimeMillis() < until) {
                    val p = DatagramPacket(buf, buf.size)
                    try { s.receive(p) } catch (_: SocketTimeoutException) { continue }
                    parseMndp(buf, p.length, p.address.hostAddress)?.let { out += it }
                }
                out
            }
        }.flatMap { it.await() }.distinctBy { it.mac.ifBlank { it.identity + it.ip } }
    } finally {
        sockets.forEach { it.close() }
    }
}
