/*
 * Tests consumption tracking and the tunnel boost against two RouterStubs. Each stub has its own
 * SetupEngine, connected once in the companion object and shared by every test. The saved
 * consumption data under desktopDataDir()/conso is deleted when the class loads, so stored
 * histories and settings start empty. Tests write rows straight through the engine's client, then
 * check what the consumption panel service, ConsoStore, ConsoHistory, SmartTunnel and SiteFilter
 * make of them. Because the engines are shared, rows one test seeds remain for later tests.
 */
package com.obtelin.setup

import com.obtelin.stubs.RouterStub
import com.obtelin.ticket.data.boost.SmartTunnel
import com.obtelin.ticket.data.conso.ConsoHistory
import com.obtelin.ticket.data.conso.ConsoService
import com.obtelin.ticket.data.conso.ConsoSettings
import com.obtelin.ticket.data.conso.Consumption
import com.obtelin.ticket.data.filter.SiteFilter
import com.obtelin.ticket.data.security.routerOps
import com.obtelin.ticket.platform.desktopDataDir
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.File
import java.time.LocalDate

/** Tabs 17 (consumption, 127.0.0.19) and 19 (tunnel boost, 127.0.0.20) on router stand-ins. */
class ConsoBoostTest {
    companion object {
        private val conso = RouterStub("127.0.0.19", 8728, mndp = false)
        private val boost = RouterStub("127.0.0.20", 8728, mndp = false)
        /**
         * connect(...).getOrThrow() makes class setup fail outright if either router cannot be
         * reached.
         */
        private val consoEngine = SetupEngine().apply { runBlocking { connect("127.0.0.19", "admin", "").getOrThrow() } }
        private val boostEngine = SetupEngine().apply { runBlocking { connect("127.0.0.20", "admin", "").getOrThrow() } }

        init { File(desktopDataDir(), "conso").deleteRecursively() }

        @JvmStatic @AfterAll
        fun stop() { conso.close(); boost.close() }
    }

    /**
     * Each map is added as one row. getOrThrow stops at the first add that fails.
     */
    private fun SetupEngine.seed(path: String, vararg rows: Map<String, String>) = runBlocking { rows.forEach { client.addRow(path, it).getOrThrow() } }

    private fun rows(e: SetupEngine, path: String) = runBlocking { e.client.listTable(path).getOrThrow() }

    @Test
    fun `tracking is enabled once, the Internet line reads the router's days and a refresh is kept with the settings`(): Unit = runBlocking {
        val svc = consoEngine.consoPanelSvc()
        assertFalse(svc.tracking())
        // Enabling twice must succeed both times and name ether1. The single() on the next line
        // shows that only one scheduler task exists afterwards.
        repeat(2) { assertTrue(enableConsumption(consoEngine).contains("ether1")) }
        val task = rows(consoEngine, "/system/scheduler").single { it["name"] == ConsoService.TASK }
        assertEquals("5m", task["interval"])
        assertTrue(task["on-event"]!!.contains("name=\"ether1\"") && task["on-event"]!!.contains(ConsoService.DATA))
        assertTrue(svc.tracking())
        val data = rows(consoEngine, "/system/script").single { it["name"] == ConsoService.DATA }
        // Writes day=bytes pairs into the data script, where record then reads the router's
        // per-day totals.
        consoEngine.client.setRow("/system/script", data[".id"]!!, mapOf("source" to "2025-01-02=500;2025-01-03=700;")).getOrThrow()
        val first = svc.counter(WhoAll)
        // Two reads in a row must increase, so each counter call reads the router's current value.
        assertTrue(first > 0 && svc.counter(WhoAll) > first)
        val h = svc.record(WhoAll, LocalDate.of(2025, 1, 3))
        assertEquals(mapOf(LocalDate.of(2025, 1, 2) to 500L, LocalDate.of(2025, 1, 3) to 700L), h.days)
        assertTrue(h.last > first)
        // record also stores the history, and loading it back under WhoAll.key gives an equal
        // value.
        assertEquals(h, ConsoStore.load(WhoAll.key))
        ConsoStore.saveSettings(ConsoSettings(12.5, 31)).getOrThrow()
        assertEquals(ConsoSettings(12.5, 31), ConsoStore.settings())
    }

    @Test
    fun `a plan sums its users and live sessions, an account is one user, and the top list is largest first`(): Unit = runBlocking {
        consoEngine.seed("/ip/hotspot/user/profile", mapOf("name" to "gold"), mapOf("name" to "gold-fup"), mapOf("name" to "silver"))
        consoEngine.seed("/ip/hotspot/user",
            mapOf("name" to "ana", "profile" to "gold", "bytes-in" to "100", "bytes-out" to "50"),
            mapOf("name" to "bob", "profile" to "gold-fup", "bytes-in" to "1000", "bytes-out" to "0"),
            mapOf("name" to "cid", "profile" to "silver", "bytes-in" to "10", "bytes-out" to "0"))
        consoEngine.seed("/ip/hotspot/active", mapOf("user" to "ana", "bytes-in" to "5", "bytes-out" to "2"))
        val svc = consoEngine.consoPanelSvc()
        // gold counts ana (100 + 50), bob from the gold-fup profile (1000) and ana's live session
        // (5 + 2), which makes 1157. cid on silver is left out.
        assertEquals(1157L, svc.counter(WhoPlan("gold")))
        assertEquals(10L, svc.counter(WhoAccount("cid")))
        // Largest first: bob 1000, then ana 157, which is 150 stored plus 7 live. The limit of 2
        // drops cid.
        assertEquals(listOf(Consumer("bob", 1000), Consumer("ana", 157)), svc.top(WhoAll, 2))
        assertEquals(listOf(Consumer("cid", 10)), svc.top(WhoPlan("silver"), 10))
        // With no router day data for this account, the record holds just the given date, mapped
        // to the current counter of 10.
        assertEquals(mapOf(LocalDate.of(2025, 3, 1) to 10L), svc.record(WhoAccount("cid"), LocalDate.of(2025, 3, 1)).days)
    }

    @Test
    fun `history survives encoding, garbage decodes empty, a fallen counter counts whole, and a cycle on the 31st starts on February's last day`() {
        val d1 = LocalDate.of(2025, 2, 1); val d2 = LocalDate.of(2025, 2, 2)
        // Trace: d1 starts at 1000 and rises by 500, so it holds 1500. The counter then falls to
        // 200, which counts in full, and the rise to 260 adds 60, so d2 holds 260 and last is 260.
        val h = ConsoHistory().add(1000, d1).add(1500, d1).add(200, d2).add(260, d2)
        assertEquals(ConsoHistory(mapOf(d1 to 1500L, d2 to 260L), 260), h)
        assertEquals(h, Consumption.decode(Consumption.encode(h)))
        // Each malformed input here decodes to an empty history, including null, plain text, a
        // non-numeric last and an impossible month.
        listOf(null, "", "bruit", "last=x", "last=3\n2025-13-01=4").forEach { assertEquals(ConsoHistory(), Consumption.decode(it), it) }
        // Entries between semicolons that are not date=number are skipped.
        assertEquals(mapOf(d1 to 5L), Consumption.days("2025-02-01=5;cassé;=;"))
        val s = ConsoSettings(null, 31)
        // With cycle day 31, a month too short for it uses its last day instead. Feb 15 falls in
        // the cycle that began Jan 31, Feb 28 begins a new one, and Mar 30 is still before Mar 31,
        // so its cycle began Feb 28.
        assertEquals(LocalDate.of(2025, 1, 31), s.cycleStart(LocalDate.of(2025, 2, 15)))
        assertEquals(LocalDate.of(2025, 2, 28), s.cycleStart(LocalDate.of(2025, 2, 28)))
        assertEquals(LocalDate.of(2025, 2, 28), s.cycleStart(LocalDate.of(2025, 3, 30)))
        assertEquals(LocalDate.of(2025, 3, 1), ConsoSettings(5.0, 1).cycleStart(LocalDate.of(2025, 3, 1)))
    }

    @Test
    fun `video goes through a wg tunnel, a re-apply replaces it, off removes every tagged row and restores fasttrack unless the site filter needs it off`(): Unit = runBlocking {
        // Seeds one running wg interface as the only tunnel candidate. The apply on ether1 below
        // is rejected because ether1 is not one of them.
        boostEngine.seed("/interface", mapOf("name" to "wg-out", "type" to "wg", "running" to "true", "disabled" to "false"))
        val ops = routerOps(boostEngine.client)
        val tunnel = SmartTunnel(ops)
        assertEquals(listOf("wg-out"), tunnel.tunnels())
        assertThrows<IllegalArgumentException> { tunnel.apply("ether1", listOf("video")) }
        // fasttrack reads the disabled flag of the single fasttrack rule. tagged returns one menu
        // path for each row whose comment is SmartTunnel.TAG.
        fun fasttrack() = rows(boostEngine, "/ip/firewall/filter").single { it["action"] == "fasttrack-connection" }["disabled"]
        fun tagged() = listOf("/routing/table", "/ip/route", "/ip/firewall/address-list", "/ip/firewall/mangle", "/ip/firewall/nat")
            .flatMap { m -> rows(boostEngine, m).filter { it["comment"] == SmartTunnel.TAG }.map { m } }
        tunnel.apply("wg-out", listOf("video"))
        assertEquals(SmartTunnel.State("wg-out", listOf("video")), tunnel.state())
        assertEquals("wg-out" to SmartTunnel.MARK, rows(boostEngine, "/ip/route").single().let { it["gateway"] to it["routing-table"] })
        // While the boost is on, the fasttrack rule is disabled.
        assertEquals("true", fasttrack())
        tunnel.apply("wg-out", listOf("games", "calls"))
        assertEquals(SmartTunnel.State("wg-out", listOf("games", "calls")), tunnel.state())
        // A second apply replaces the first rather than adding to it. The counts match one set of
        // rows, and the video address list no longer exists.
        assertEquals(mapOf("/routing/table" to 1, "/ip/route" to 1, "/ip/firewall/mangle" to 3, "/ip/firewall/nat" to 1),
            tagged().groupingBy { it }.eachCount().filterKeys { it != "/ip/firewall/address-list" })
        assertTrue(rows(boostEngine, "/ip/firewall/address-list").none { it["list"] == "jpc-boost-video" })
        // off deletes every tagged row and turns fasttrack back on.
        assertTrue(tunnel.off().contains("rétabli"))
        assertEquals(emptyList<String>(), tagged())
        assertEquals("false", fasttrack())
        val filter = SiteFilter(ops)
        // With a site-filter rule saved, off leaves fasttrack disabled and clears the tunnel
        // state. Removing the filter turns fasttrack back on.
        filter.save(listOf(SiteFilter.Rule("games", SiteFilter.Action.BLOCK, "", SiteFilter.ALL)))
        tunnel.apply("wg-out", listOf("video"))
        assertTrue(tunnel.off().contains("laissé coupé"))
        assertEquals("true" to null, fasttrack() to tunnel.state())
        filter.removeAll()
        assertEquals("false", fasttrack())
    }
}
