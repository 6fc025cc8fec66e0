package com.obtelin.setup

import com.obtelin.stubs.RouterStub
import com.obtelin.ticket.data.routeros.PingStats
import com.obtelin.ticket.data.routeros.RouterOsClient
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Tabs 0 and 4 on a router stand-in (127.0.0.16); its uplink is the tests' OBTELIN_ROUTER_UPLINK, 127.0.0.1:18795. */
class DashboardBandwidthTest {
    companion object {
        private val router = RouterStub("127.0.0.16", 8728, mndp = false)
        private val engine = SetupEngine().apply { runBlocking { connect("127.0.0.16", "admin", "").getOrThrow() } }

        @JvmStatic @AfterAll
        fun stop() = router.close()
    }

    @Test
    fun `the dashboard reads the router, its model photo, tickets, and live samples of the WAN`(): Unit = runBlocking {
        // Three tickets on the default profile show up as three users in the NEW state.
        engine.generateTickets(TicketBatch("default", 3))
        val s = engine.readSnapshot()
        assertEquals("MikroTik", s.identity)
        assertEquals("hw/hap-ax.png", HwPhotos.forBoard(s.board))
        assertEquals(3, s.tickets[UserState.NEW])
        assertTrue(s.memTotalMb == 1024L && s.memUsedMb in 1..1024 && s.temperature != null && s.wan == "ether1", s.toString())
        // This first sample is not checked. The sample taken 300 ms later must show CPU in range,
        // memory in use and traffic received.
        engine.readSample(s.wan)
        Thread.sleep(300)
        val live = engine.readSample(s.wan)
        assertTrue(live.cpu in 0f..100f && live.memPct > 0f && live.rxMbps > 0f, live.toString())
    }

    @Test
    fun `a line plan is applied once, reapplied without duplicate, and removed`(): Unit = runBlocking {
        // Gives the first hotspot profile a plain 4M/4M rate, which applyLinePlan then extends.
        engine.client.setRow("/ip/hotspot/user/profile", engine.client.listTable("/ip/hotspot/user/profile").getOrThrow().first()[".id"]!!, mapOf("rate-limit" to "4M/4M")).getOrThrow()
        val line = LinePlan(20.0, 5.0, 100)
        // Applied twice. The single() below shows the parent queue was not created twice.
        repeat(2) { engine.applyLinePlan(line, mapOf("default" to 50)) }
        val total = engine.queues().single { it.name == PARENT_QUEUE }
        // LinePlan(20.0, 5.0) is written as 5M/20M, with the second value first.
        assertEquals("bridge" to "5M/20M", total.target to total.maxLimit)
        assertEquals("jpc-fair/jpc-fair", engine.client.listTable("/queue/simple").getOrThrow().single { it["name"] == PARENT_QUEUE }["queue"])
        val p = engine.client.listTable("/ip/hotspot/user/profile").getOrThrow().first()
        // 4M/4M is extended with a burst at twice the rate, a threshold at 75%, burst time 8/8,
        // priority 4 and limit-at 2M, which is 50% of 4M from the profile map.
        assertEquals(PARENT_QUEUE to "4M/4M 8M/8M 3M/3M 8/8 4 2M/2M", p["parent-queue"] to p["rate-limit"])
        assertEquals(50, guaranteedPercent(engine.hotspotProfiles().first().rate))
        assertEquals("régulation retirée", engine.removeLinePlan())
        assertTrue(engine.queues().none { it.name == PARENT_QUEUE })
        // Removing the plan sets each profile's parent-queue back to none.
        assertEquals("none", engine.client.listTable("/ip/hotspot/user/profile").getOrThrow().first()["parent-queue"])
    }

    @Test
    fun `a dedicated client by MAC gets a static lease, a queue under the line, a bypass, and is removed`(): Unit = runBlocking {
        engine.applyLinePlan(LinePlan(20.0, 5.0))
        engine.client.addRow("/ip/dhcp-server/lease", mapOf("address" to "192.168.88.50", "mac-address" to "AA:BB:CC:00:00:50", "dynamic" to "yes")).getOrThrow()
        engine.client.addRow("/ip/hotspot", mapOf("name" to "hotspot1", "interface" to "bridge", "profile" to "default")).getOrThrow()
        // The MAC is given lowercase with dashes, yet it matches the lease stored uppercase with
        // colons.
        val msg = engine.addDedicatedClient(DedicatedClient("Caisse", "aa-bb-cc-00-00-50", "10M/20M"))
        assertTrue(msg.contains("adresse 192.168.88.50 réservée") && msg.contains("sans ticket"), msg)
        assertEquals("false", engine.client.listTable("/ip/dhcp-server/lease").getOrThrow().single { it["address"] == "192.168.88.50" }["dynamic"])
        val q = engine.queues().single { it.name == "jpc-vip-Caisse" }
        // limit-at is 5M/10M, half of the requested 10M/20M, and the queue sits under the line's
        // parent queue.
        assertEquals(Triple("192.168.88.50/32", PARENT_QUEUE, "5M/10M"), Triple(q.target, q.parent, q.limitAt))
        assertEquals(1, engine.client.listTable("/ip/hotspot/ip-binding").getOrThrow().count { it["mac-address"] == "AA:BB:CC:00:00:50" && it["type"] == "bypassed" })
        assertEquals("Caisse retiré", removeQueueClient(engine, q))
        // Removing the client also deletes its hotspot bypass binding.
        assertTrue(engine.queues().none { it.name == q.name } && engine.client.listTable("/ip/hotspot/ip-binding").getOrThrow().isEmpty())
        engine.removeLinePlan()
    }

    @Test
    fun `the line is stable when the uplink answers, and all is lost when its port is closed`(): Unit = runBlocking {
        withUplink {
            val q = engine.lineQuality()
            assertEquals(0 to "ligne stable", q.lossPercent to q.verdict)
            assertNotNull(q.avgMs)
        }
        // Outside withUplink nothing answers, so all 3 pings are lost and loss is 100%.
        val stats = engine.client.pingStats("1.1.1.1", 3).getOrThrow()
        assertEquals(Triple(3, 0, 100), Triple(stats.sent, stats.received, stats.lossPercent))
    }

    @Test
    fun `loss is judged before jitter, then latency`(): Unit = runBlocking {
        fun with(stats: PingStats) = SetupEngine().apply { client = object : RouterOsClient() {
            override suspend fun pingStats(host: String, count: Int) = Result.success(stats)
        } }
        // 17 of 20 received marks the line unstable, even though the samples also jump.
        assertTrue(with(PingStats(20, 17, 15, 10, 500, listOf(10, 900, 10))).lineQuality().verdict.startsWith("ligne instable"))
        val jittery = with(PingStats(20, 20, 0, 10, 500, listOf(10, 90, 10))).lineQuality()
        // Samples 10, 90, 10 give a jitter of 80 ms with no loss, so jitter decides the verdict.
        assertEquals(80, jittery.jitterMs)
        assertTrue(jittery.verdict.startsWith("débit en dents de scie"))
        assertTrue(with(PingStats(20, 20, 0, 500, 500, listOf(500, 510, 500))).lineQuality().verdict.startsWith("latence élevée"))
        // A single sample gives no jitter value.
        assertNull(with(PingStats(1, 1, 0, 9, 9, listOf(9))).lineQuality().jitterMs)
    }

    @Test
    fun `rates are parsed and written as RouterOS does, and plans the line cannot hold are flagged`() {
        // A unit suffix scales the number, so 1.5M becomes 1,500,000 bits. Text with no number
        // gives null.
        assertEquals(1_500_000L, rateBits("1.5M"))
        assertNull(rateBits("vite"))
        assertEquals(512_000L to 50_000_000L, ratePair("512k/50M"))
        // When one half cannot be read, ratePair uses the other half for both directions.
        assertEquals(50_000_000L to 50_000_000L, ratePair("50M/abc"))
        // 10M/20M with 50% and priority 4 bursts to 20M/40M, with its threshold at 75% (7500k/15M)
        // and limit-at 5M/10M.
        assertEquals("10M/20M 20M/40M 7500k/15M 8/8 4 5M/10M", rateLimit("10M/20M", true, 50, 4))
        assertEquals("10M/20M", rateLimit("10M/20M", false))
        // A rate that cannot be parsed is returned as it was given.
        assertEquals("n'importe", rateLimit("n'importe", true))
        val line = LinePlan(30.0, 5.0, 100)
        // On a 30/5 line, the first three plans are flagged in the order they are given, each with
        // its own reason. 2M/2M fits and is not flagged.
        val w = planWarnings(line, listOf("gros" to "5M/40M", "envoi" to "10M/10M", "large" to "2M/25M", "ok" to "2M/2M"))
        assertEquals(3, w.size)
        assertTrue(w[0].contains("impossible à tenir") && w[1].contains("en envoi") && w[2].contains("2/3"))
        assertTrue(planWarnings(LinePlan(), listOf("x" to "100M")).isEmpty())
    }

    @Test
    fun `model photos follow the specific names first`() {
        // Specific board names are matched before broader families, and a bare hAP has no photo.
        assertEquals("hw/rb4011-wifi.png", HwPhotos.forBoard("RB4011iGS+5HacQ2HnD-IN"))
        assertEquals("hw/ccr2116.png", HwPhotos.forBoard("CCR2116-12G-4S+"))
        assertEquals("hw/crs-rack.png", HwPhotos.forBoard("CRS309-1G-8S+"))
        assertNull(HwPhotos.forBoard("hAP"))
        val keys = listOf("hAP lite", "RB951", "L009", "C52iG", "LtAP", "KNOT", "CCR2116", "CCR1009", "RB4011wifi", "RB5009",
            "RB1100", "netPower", "CRS317", "CRS112", "CRS326", "hEX", "cAP ac").map { HwPhotos.forBoard(it)!! }
        // Each of the 17 board names resolves to its own photo.
        assertEquals(17, keys.toSet().size)
        // niceMax rounds the peak up to a round axis value: 3.5 becomes 5 and 10000 becomes 12000.
        // An empty list with a floor of 100 gives 200.
        assertEquals(5f, DashKit.niceMax(listOf(3.5f), 1f))
        assertEquals(200f, DashKit.niceMax(emptyList(), 100f))
        assertEquals(12000f, DashKit.niceMax(listOf(10000f), 1f))
    }
}
