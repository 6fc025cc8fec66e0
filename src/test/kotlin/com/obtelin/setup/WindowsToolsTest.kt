/*
 * Checks Windows-side helpers: a stored router password read back, gateway and ping parsing in
 * NetPath, and name lookups through ResilientDns. ResilientDns falls back to DnsMemory and then to
 * DNS over HTTPS, which here is answered by a CloudStub on port 18780.
 */
package com.obtelin.setup

import com.obtelin.stubs.CloudStub
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.io.File
import java.net.InetAddress
import java.net.UnknownHostException
import java.net.spi.InetAddressResolver
import java.net.spi.InetAddressResolver.LookupPolicy
import java.util.stream.Stream

/** The Windows tools are the stand-ins of stubs/bin, first on the tests' PATH. */
class WindowsToolsTest {
    @Test
    fun `a remembered router password comes back`() {
        RecentRouters.remember("127.0.0.3", 8728, "admin", "mot de passe é", "Bureau", "hAP ax^2")
        val e = RecentRouters.list().first { it.host == "127.0.0.3" }
        // The accented password must come back unchanged.
        assertEquals("mot de passe é", RecentRouters.password(e))
    }

    @Test
    fun `the path check reads the gateway, and a ping answered by another device names it`(): Unit = runBlocking {
        val r = NetPath.check("127.0.0.1", listOf(1))
        assertEquals("127.0.0.1", r.gateway)
        assertFalse(r.serverOk)
        assertNull(r.rejectedBy)  // loopback answers the ping itself
        val out = "Pinging 10.9.9.9 with 32 bytes of data:\nReply from 10.0.0.1: Destination host unreachable.\n" +
            "Reply from 10.9.9.9: bytes=32 time=3ms TTL=57\n"
        assertEquals("10.0.0.1", NetPath.parseRejector(out, "10.9.9.9"))
        val table = "          0.0.0.0          0.0.0.0      10.0.0.254      10.0.0.2     50\n" +
            "          0.0.0.0          0.0.0.0      192.168.1.1   192.168.1.5     25\n"
        assertEquals(listOf("192.168.1.1", "10.0.0.254"), NetPath.parseGateways(table))
    }

    @Test
    fun `when the system resolver fails, names come from memory, then from DNS over HTTPS`() {
        // Every system lookup throws, so any answer must come from the fallbacks.
        val failing = object : InetAddressResolver {
            override fun lookupByName(host: String, policy: LookupPolicy): Stream<InetAddress> = throw UnknownHostException(host)
            override fun lookupByAddress(addr: ByteArray): String = throw UnknownHostException()
        }
        val dns = ResilientDns(failing)
        val v4 = LookupPolicy.of(LookupPolicy.IPV4)
        DnsMemory.remember("router.test", listOf(InetAddress.getByAddress("router.test", byteArrayOf(127, 0, 0, 9))))
        assertEquals("127.0.0.9", dns.lookupByName("router.test", v4).toList().single().hostAddress)
        CloudStub(File("stubs/cloud/cloud-data.txt"), 18780).use {
            assertEquals("127.0.0.1", dns.lookupByName("portal.example", v4).toList().single().hostAddress)
            // The DoH answer is kept in DnsMemory and can be recalled without a new query.
            assertEquals("127.0.0.1", DnsMemory.recall("portal.example").single().hostAddress)
        }
    }
}
