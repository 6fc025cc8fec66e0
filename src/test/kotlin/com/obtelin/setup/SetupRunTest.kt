package com.obtelin.setup

import com.obtelin.stubs.RouterStub
import com.obtelin.ticket.data.routeros.RouterOsClient
import com.obtelin.ticket.data.routeros.RouterOsException
import com.obtelin.ticket.data.setup.RouterAutoSetup
import com.obtelin.ticket.data.setup.RouterAutoSetup.StepStatus
import com.obtelin.ticket.domain.model.RouterConfig
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import kotlin.jvm.internal.Ref

/**
 * The setup run on router stand-ins: 127.0.0.26 (shared), 127.0.0.27 (a full run), 127.0.0.28 (hotspot blocked),
 * 127.0.0.31 (a batch), nothing on 127.0.0.29; the uplink is the tests' 127.0.0.1:18795, opened only inside [uplink].
 */
class SetupRunTest {
    companion object {
        private val router = RouterStub("127.0.0.26", 8728, mndp = false)
        private val engine = SetupEngine().apply { runBlocking { connect("127.0.0.26", "admin", "").getOrThrow() } }

        @JvmStatic @AfterAll
        fun stop() = router.close()
    }

    /** [body] while the stand-ins' uplink accepts connections (Internet up). */
    private inline fun <T> uplink(body: () -> T): T = withUplink {
        body()
    }

    /**
     * Fails when no step, or more than one, has the given id.
     */
    private fun List<RouterAutoSetup.Step>.status(id: String) = single { it.id == id }.status

    @Test
    fun `a full run applies every step, survives the reboot, measures the speed and writes the report`(): Unit = runBlocking {
        // wanSpeedBits 50_000_000 should read as 50.0 Mb/s, and a 1 s reboot keeps the wait short.
        RouterStub("127.0.0.27", 8728, mndp = false).use { r ->
            r.wanSpeedBits = 50_000_000; r.rebootMillis = 1_000
            uplink {
                val e = SetupEngine()
                val a = e.connect("127.0.0.27", "admin", "").getOrThrow()
                val o = RouterAutoSetup.Options(identity = "Kiosque-Est", gateway = "192.168.50.1", wan = "ether1", ssid = "Kiosque WiFi",
                    dnsName = "wifi.kiosque.cd", poolStart = "192.168.50.100", poolEnd = "192.168.50.200", dnsServers = "9.9.9.9")
                val seen = mutableListOf<List<RouterAutoSetup.Step>>()
                // The Extras carry one default plan in USD and the new admin password; each
                // snapshot of the steps is collected to check live updates.
                val steps = e.run(a, o, SetupEngine.Extras(ZoneSetup(plans = listOf(PlanDraft.defaults[0]), currency = "USD"), "motdepasse1")) { seen += it }
                assertTrue(steps.all { it.status == StepStatus.DONE || it.status == StepStatus.SKIPPED }, steps.joinToString("\n"))
                // Only the portal step is skipped; every other step must be DONE.
                assertEquals(listOf("portal"), steps.filter { it.status == StepStatus.SKIPPED }.map { it.id })
                // At least one snapshot showed a step RUNNING, so progress is pushed during the
                // run and not only at its end.
                assertTrue(seen.any { l -> l.any { it.status == StepStatus.RUNNING } })
                // With every step done or skipped, the progress is 100.
                assertEquals(100, LiveProgress.percent(steps.map { LiveStep(it.id, it.title, it.status) }))
                assertEquals(50.0, e.lastSpeed?.downloadMbps)
                // Copies the first matching row while holding the stub's lock, so the assertions
                // read a fixed snapshot.
                fun row(menu: String, where: (Map<String, String>) -> Boolean = { true }) = synchronized(r) { r.table(menu).first(where).toMap() }
                assertEquals("Kiosque-Est", row("/system/identity")["name"])
                assertEquals("Kiosque WiFi", row("/interface/wireless")["ssid"])
                // The pool range is poolStart and poolEnd joined by "-".
                assertEquals("192.168.50.100-192.168.50.200", row("/ip/pool") { it["name"] == "default-dhcp" }["ranges"])
                // The bridge gets the gateway with a /24 prefix.
                assertEquals("192.168.50.1/24", row("/ip/address") { it["interface"] == "bridge" }["address"])
                assertEquals("obtelin" to "bridge", row("/ip/hotspot").let { it["profile"] to it["interface"] })
                assertEquals("wifi.kiosque.cd", row("/ip/hotspot/profile") { it["name"] == "obtelin" }["dns-name"])
                assertEquals("motdepasse1", row("/user") { it["name"] == "admin" }["password"])
                assertEquals("9.9.9.9", row("/ip/dns")["servers"])
                // A backup file named obtelin-setup.backup must exist after the run.
                assertTrue(synchronized(r) { r.table("/file").any { it["name"] == "obtelin-setup.backup" } })
                // Tickets were created on the first default plan's profile.
                assertTrue(synchronized(r) { r.table("/ip/hotspot/user").any { it["profile"] == PlanDraft.defaults[0].profileName } })
                val report = e.writeReport(a, o, steps, e.lastSpeed).readText()
                assertTrue("Kiosque-Est" in report && "127.0.0.27" in report && "Configuration réussie" in report && "192.168.50.1/24" in report)
                // The regex accepts "." or "," because the decimal separator follows the locale.
                assertTrue(Regex("50[.,]0 Mb/s").containsMatchIn(report))
                e.disconnect()
            }
        }
    }

    @Test
    fun `names fail without DNS servers and are repaired, and a closed uplink says why there is no Internet`(): Unit = runBlocking {
        // Blanking the DNS servers makes name lookups fail while the uplink is still reachable.
        synchronized(router) { router.table("/ip/dns")[0]["servers"] = "" }
        uplink {
            val c = engine.checkInternet("ether1")
            assertTrue(c.ok && !c.dnsOk, c.toString())
            // The repair stores the last check it made in this ref, so the test can see that DNS
            // works afterwards.
            val last = Ref.ObjectRef<InternetCheck?>()
            val done = engine.runInternetRepair(RouterAutoSetup.Options(dnsServers = "1.1.1.1"), RouterAutoSetup.audit(engine.client), last)
            assertTrue("DNS réparé" in done && last.element!!.dnsOk, done)
            // The repair writes the servers given in the options.
            assertEquals("1.1.1.1", synchronized(router) { router.table("/ip/dns")[0]["servers"] })
        }
        // Outside uplink nothing answers, so the check fails, is retryable and names DHCP in its
        // detail.
        val off = engine.checkInternet("ether1")
        assertTrue(!off.ok && off.retryable && "DHCP" in off.detail, off.toString())
    }

    @Test
    fun `a failed critical step stops the run and skips the rest`(): Unit = runBlocking {
        val a = RouterAutoSetup.audit(engine.client)
        val dns = synchronized(router) { router.table("/ip/dns")[0]["servers"] }
        // "pas-une-ip" is not an address, so the static WAN step fails.
        val o = RouterAutoSetup.Options(wanMode = RouterAutoSetup.WanMode.STATIC, staticAddress = "pas-une-ip")
        val steps = engine.run(a, o, SetupEngine.Extras(ZoneSetup(), ""))
        // Backup runs first and is done, identity is skipped, and wan is the failing step.
        assertEquals(listOf(StepStatus.DONE, StepStatus.SKIPPED, StepStatus.FAILED), listOf("backup", "identity", "wan").map { steps.status(it) })
        // Every step after wan is skipped with a detail mentioning "essentielle".
        assertTrue(steps.dropWhile { it.id != "wan" }.drop(1).all { it.status == StepStatus.SKIPPED && "essentielle" in it.detail })
        // The DNS servers are unchanged, showing that no later step touched the router.
        assertEquals(dns, synchronized(router) { router.table("/ip/dns")[0]["servers"] })
    }

    @Test
    fun `a batch target is refused on a blocked hotspot or an unreachable host, and names follow the pattern`(): Unit = runBlocking {
        RouterStub("127.0.0.28", 8728, mndp = false).use { r ->
            synchronized(r) { r.table("/system/device-mode")[0]["hotspot"] = "false" }
            val t = Batch.Target("127.0.0.28", Batch.identityFor("Kiosque-{n}-{ip}", 1, "127.0.0.28"))
            assertEquals("Kiosque-02-28", t.identity)
            val out = Batch.provision(t, "admin", "", RouterAutoSetup.Options(), SetupEngine.Extras(ZoneSetup(), ""))
            // With hotspot switched off in device-mode, provisioning is refused before any change
            // and produces no report.
            assertTrue(!out.ok && "Mode appareil" in out.summary && out.report == null, out.toString())
            // The identity is still "MikroTik", proving nothing was written.
            assertEquals("MikroTik", synchronized(r) { r.table("/system/identity")[0]["name"] })
        }
        val gone = Batch.provision(Batch.Target("127.0.0.29", "R"), "admin", "", RouterAutoSetup.Options(), SetupEngine.Extras(ZoneSetup(), ""))
        assertFalse(gone.ok)
        assertTrue(gone.summary.isNotBlank())
    }

    @Test
    fun `a batch run keeps each router's gateway and gives it that gateway's default pool`(): Unit = runBlocking {
        RouterStub("127.0.0.31", 8728, mndp = false).use { r ->
            r.rebootMillis = 500
            val o = RouterAutoSetup.Options(gateway = "10.5.0.1", poolStart = "10.5.0.50", poolEnd = "10.5.0.150", wan = "ether1")
            val out = uplink { Batch.provision(Batch.Target("127.0.0.31", "Kiosque-01"), "admin", "", o, SetupEngine.Extras(ZoneSetup(), "")) }
            assertTrue(out.ok, out.toString())
            assertEquals("192.168.88.10-192.168.88.254", synchronized(r) { r.table("/ip/pool").single()["ranges"] })
        }
    }

    @Test
    fun `the router is awaited across a reboot that refuses connections and applies the pending mode`(): Unit = runBlocking {
        // A pending device mode is expected to be applied by the reboot.
        synchronized(router) { router.table("/system/device-mode")[0]["pending"] = "true" }
        router.rebootMillis = 1_500
        engine.client.runDetached("/system/reboot").getOrThrow()
        // Half a second into the 1.5 s reboot, the router refuses connections.
        delay(500)
        val probe = RouterOsClient()
        // A separate client shows the router is down, so the wait below really spans the reboot.
        assertTrue(runCatching { probe.connect(RouterConfig("p", host = "127.0.0.26")); probe.listTable("/system/identity").getOrThrow() }.isFailure)
        probe.disconnect()
        // Polls every 1 s for up to 20 s and returns true once the router answers.
        assertTrue(engine.waitForRouter(totalMs = 20_000, everyMs = 1_000))
        // After the reboot, pending reads "false".
        assertEquals("false", engine.client.listTable("/system/device-mode").getOrThrow().single()["pending"])
        // Only the config is set; the engine never connected, and nothing listens at that host.
        val dead = SetupEngine().apply { config = RouterConfig("d", host = "127.0.0.29") }
        // Gives up after 1.5 s and returns false.
        assertFalse(dead.waitForRouter(totalMs = 1_500, everyMs = 500))
    }

    @Test
    fun `the speed test reads the WAN rate, the latency and removes its task, or says why it has no reading`(): Unit = runBlocking {
        uplink {
            // 80_000_000 bits per second read as 80.0 Mb/s.
            router.wanSpeedBits = 80_000_000
            val live = mutableListOf<Double?>()
            val r = engine.speedTest(seconds = 3) { live += it }
            assertEquals(80.0, r.downloadMbps)
            // With seconds = 3 the callback receives three readings, all 80.0.
            assertEquals(List<Double?>(3) { 80.0 }, live)
            assertTrue(r.latencyMs != null && r.lossPercent == 0 && r.reason == null, r.toString())
            router.wanSpeedBits = 0
            // A zero rate gives no download figure and a reason instead.
            val none = engine.speedTest(seconds = 2) {}
            assertTrue(none.downloadMbps == null && none.reason != null, none.toString())
            // Clears the rate set on the shared stub so later tests do not see it.
            router.wanSpeedBits = null
        }
        // Checked after the uplink closes: neither run left its scheduler task behind.
        assertTrue(engine.client.listTable("/system/scheduler").getOrThrow().none { it["name"] == SPEED_TASK })
    }

    @Test
    fun `steps are tracked live, a critical failure throws, the rest is skipped`(): Unit = runBlocking {
        val seen = mutableListOf<List<RouterAutoSetup.Step>>()
        val t = StepTrack(listOf("a" to "A", "b" to "B", "c" to "C", "d" to "D"), { seen += it })
        // A block that returns normally marks the step DONE and its return value becomes the
        // detail.
        assertTrue(t.run("a") { "fait" })
        // The first snapshot shows "a" RUNNING and the second DONE.
        assertEquals(StepStatus.RUNNING to StepStatus.DONE, seen[0].status("a") to seen[1].status("a"))
        // An ordinary exception marks the step FAILED, keeps its message as the detail, and run
        // returns false.
        assertFalse(t.run("b") { error("x") })
        // A critical step that fails throws StopSteps, and a RouterOsException detail is prefixed
        // with "le routeur a refusé : ".
        assertTrue(runCatching { t.run("c", critical = true) { throw RouterOsException("refus") } }.exceptionOrNull() is StopSteps)
        // Marks each step still pending, here only "d", as SKIPPED with the given detail.
        t.skipRest("arrêt")
        assertEquals(listOf("fait", "x", "le routeur a refusé : refus", "arrêt"), t.steps.map { it.detail })
        assertEquals(listOf(StepStatus.DONE, StepStatus.FAILED, StepStatus.FAILED, StepStatus.SKIPPED), t.steps.map { it.status })
    }

    @Test
    fun `the report states the facts and escapes what it quotes, and the progress weighs running steps`() {
        val a = RouterAutoSetup.Audit("<Café & Co>", "hAP ax^2", "7.14.3", "192.168.88.1/24", "ether1", emptyList(), emptyList(),
            null, null, "Net", "advanced", emptySet())
        val o = RouterAutoSetup.Options(hotspot = true, dnsName = "wifi.x.cd")
        val steps = listOf(RouterAutoSetup.Step("a", "Pont", StepStatus.FAILED, "a<b"), RouterAutoSetup.Step("b", "Wi-Fi", StepStatus.SKIPPED))
        val html = Report.html(a, o, steps, SpeedResult(42.5, 12, 0), host = "10.0.0.1")
        // Quoted text is escaped in the HTML: the router name and the step detail "a<b" never
        // appear raw.
        assertTrue("&lt;Café &amp; Co&gt;" in html && "<Café" !in html && "a&lt;b" in html, html)
        // The failed step counts as one point to review, and the DNS name is shown as an http
        // link.
        assertTrue("1 point(s) à revoir" in html && "10.0.0.1" in html && "http://wifi.x.cd" in html && "Déjà en place" in html)
        assertTrue(Regex("42[.,]5 Mb/s · 12 ms").containsMatchIn(html))
        fun ls(st: StepStatus, w: Int = 1, f: Float? = null) = LiveStep("x", "X", st, weight = w, fraction = f)
        // Weights 1 + 2 + 1 = 4; the done step counts 1 and the running one 2 × 0.5 = 1, so 2 / 4
        // gives 50.
        assertEquals(50, LiveProgress.percent(listOf(ls(StepStatus.DONE), ls(StepStatus.RUNNING, 2, 0.5f), ls(StepStatus.PENDING))))
        // An empty list gives 0, a running step with no fraction gives 15, a running step at
        // fraction 1 gives 97 rather than 100, and finished steps give 100 whether skipped or
        // failed.
        assertEquals(listOf(0, 15, 97, 100), listOf(emptyList(), listOf(ls(StepStatus.RUNNING)), listOf(ls(StepStatus.RUNNING, f = 1f)),
            listOf(ls(StepStatus.SKIPPED), ls(StepStatus.FAILED))).map { LiveProgress.percent(it) })
    }
}
