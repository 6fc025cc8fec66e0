package com.obtelin.setup

import com.obtelin.stubs.RouterStub
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The stand-in answers on 127.0.0.2, where the tests' OBTELIN_MNDP_ADDR points. */
class LanTest {
    companion object {
        private val router = RouterStub("127.0.0.2", 8728)

        @JvmStatic @AfterAll
        fun stop() = router.close()
    }

    @Test
    fun `a scan of the given nets finds the stand-in with its identity, ready to connect`() = runBlocking {
        val found = LanDiscovery.discover(listOf(LocalNet("lo", "127.0.0.1", 30)))
        val r = found.single { it.ip == "127.0.0.2" }
        assertEquals("MikroTik", r.identity)
        assertEquals("hAP ax^2", r.board)
        assertTrue(r.mac.isNotBlank() && r.apiOpen && r.ready, r.toString())
        assertTrue("SCAN" in r.sources && "MNDP" in r.sources, r.sources.toString())
    }

    @Test
    fun `a factory-looking router is flagged until it is ignored`() {
        LanAlerts.unignoreAll()
        val engine = SetupEngine()
        val fresh = FoundRouter("10.0.0.2", identity = "", mac = "78:9A:18:00:00:02")
        val named = FoundRouter("10.0.0.3", identity = "mikrotik", mac = "78-9a-18-00-00-03")
        val done = FoundRouter("10.0.0.4", identity = "Bureau")
        // A blank identity and the lower-case default identity both count as factory-looking; a
        // custom identity such as "Bureau" does not.
        assertTrue(LanAlerts.looksFactory(fresh) && LanAlerts.looksFactory(named))
        assertFalse(LanAlerts.looksFactory(done))
        // factoryAlerts keeps the input order and drops the named router.
        assertEquals(listOf(fresh, named), factoryAlerts(listOf(fresh, named, done), engine, connected = false))

        LanAlerts.ignore(named)
        // The ignore key is the MAC with its separators removed and upper-cased:
        // "78-9a-18-00-00-03" becomes "789A18000003".
        assertEquals("789A18000003", LanAlerts.key(named))
        assertEquals(listOf(fresh), factoryAlerts(listOf(fresh, named, done), engine, connected = false))
        LanAlerts.unignoreAll()
        assertEquals(2, factoryAlerts(listOf(fresh, named, done), engine, connected = false).size)
    }
}
