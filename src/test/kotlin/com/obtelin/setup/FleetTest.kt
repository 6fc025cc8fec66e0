package com.obtelin.setup

import com.obtelin.stubs.CloudStub
import com.obtelin.stubs.RouterStub
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Semaphore
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.io.File
import androidx.compose.runtime.mutableStateOf

/** The cloud stand-in's fleet points at the router stand-in on 127.0.0.4. */
class FleetTest {
    companion object {
        /**
         * Every router address in the cloud data becomes this host, so each fleet entry's VPS host
         * and LAN host lead to the one RouterStub below.
         */
        private const val HOST = "127.0.0.4"
        /**
         * Started with mndp = false, unlike LanTest, whose router keeps the default and is
         * expected to show up as an MNDP source.
         */
        private val router = RouterStub(HOST, 8728, mndp = false)
        private val data = File.createTempFile("cloud", ".txt").apply {
            writeText(File("stubs/cloud/cloud-data.txt").readText().replace("|127.0.0.1|", "|$HOST|"))
        }
        private val cloud = CloudStub(data)

        @JvmStatic @AfterAll
        fun stop() { cloud.close(); router.close(); data.delete() }
    }

    /**
     * JUnit builds a new instance for each test, so every test signs in afresh. getOrThrow turns a
     * failed sign-in into a failure of that test before its body runs.
     */
    private val account = CloudAccount(CloudAccount.Prefs(cloud.url)).apply { signIn("demo@obtelin.test", "demo1234").getOrThrow() }
    private val fleet = FleetService(account)
    /**
     * Carries the serial that the probe test expects to learn from the RouterStub, plus a MAC that
     * the identity test reuses in a serial-less fingerprint.
     */
    private val routerFp = RouterFingerprint("HF0123456789", "C52iG-5HaxD2HaxD", macs = setOf("789A18000001"))

    /**
     * JUnit lifecycle methods must return void; `.let { }` discards whatever clear() returns so
     * the expression body is Unit.
     */
    @BeforeEach
    fun reset() = FleetStore.clear().let { }

    @Test
    fun `the fleet loads from the VPS list completed by the account list, and the stand-in records who answered`() = runBlocking {
        // An empty list means no cached fleet is passed in. Sorting by routerLabelOrder fixes the
        // indices used below: Bureau, Entrepôt, Magasin.
        val list = fleet.load(emptyList()).getOrThrow().sortedWith(routerLabelOrder)
        assertEquals(listOf("Bureau", "Entrepôt", "Magasin"), list.map { it.label })
        val bureau = list[0]
        assertEquals(HOST to 8728, bureau.vpsHost to bureau.apiPort)
        assertEquals(8291 to 80, bureau.winboxPort to bureau.webPort)
        assertTrue(bureau.serverOnline && !list[1].serverOnline)
        assertTrue(list[2].shared)
        // The endpoint text lists API, Winbox, WebFig as an http URL, then SSH on port 22, one per
        // line, all on the VPS host.
        assertEquals("API $HOST:8728\nWinbox $HOST:8291\nWebFig http://$HOST:80\nSSH $HOST:22", bureau.endpoints().text())
        // The CloudStub writes the reported status into the temp data file, so finding
        // "|admin||online|" there shows the load answered back.
        assertTrue(data.readText().contains("|admin||online|"), "status written back")
        assertEquals(1, fleet.transfers().getOrThrow().incoming.count { it.status == "pending" })

        // Kept for offline use, for this account only.
        SaveFleetBlock(account, list).run()
        // The cache is keyed by account email: the same account reads back an equal list, and any
        // other account gets an empty one.
        assertEquals(list, FleetStore.cached("demo@obtelin.test"))
        assertTrue(FleetStore.cached("other@obtelin.test").isEmpty())
    }

    @Test
    fun `without the cloud the load fails and the cached fleet stays`() = runBlocking {
        // The account points at port 1 on loopback instead of the CloudStub's URL, so the load is
        // expected to fail.
        val down = FleetService(CloudAccount(CloudAccount.Prefs("http://127.0.0.1:1")))
        // A non-empty cached list is passed in, and the error message is expected to mention the
        // cache.
        val r = down.load(listOf(FleetRouter("1", "Vieux"))).exceptionOrNull()
        assertTrue(r!!.message!!.contains("cache"))
    }

    @Test
    fun `probing a router reads it live through the cloud, an unreachable one shows offline`() = runBlocking {
        val list = fleet.load(emptyList()).getOrThrow()
        // A MainState on GlobalScope only supplies the state holders that probeAll fills; the test
        // reads reach, live, probeDone and fps-derived stores afterwards.
        val s = probeState()
        // The fresh mutableStateOf(false) and mutableStateOf(null) holders are outputs this test
        // never reads. detectAuth = true lets the probe fetch credentials, which are checked at
        // the end.
        probeAll(s.probing, s.probeDone, emptyList(), s.reach, mutableStateOf(false), fleet, s.conflict, s.fps, s.live,
            mutableStateOf(false), account, mutableStateOf(null), list, detectAuth = true)
        val bureau = s.reach.value.getValue("101")
        // Router 101 is reached only over the remote path (path "Distant"), since no LAN host is
        // known for it after FleetStore.clear().
        assertTrue(bureau.remote && !bureau.local && bureau.path == "Distant", bureau.toString())
        val info = s.live.value.getValue("101")
        assertTrue(info.identity == "MikroTik" && info.cpu in 0..100, info.toString())
        // The fingerprint is stored under the fleet id even though it was read remotely.
        assertEquals("HF0123456789", FingerprintStore.get("101")!!.serial, "learned over the remote path")
        assertFalse(s.reach.value.getValue("102").online)
        assertNull(s.live.value["102"])
        // probeDone also lists 102, which is offline and has no live info, so offline routers are
        // still marked as probed.
        assertEquals(setOf("101", "102", "103"), s.probeDone.value)
        assertEquals("admin" to "", FleetStore.credentials("101"), "credentials fetched from the VPS are kept")
    }

    @Test
    fun `identity check tells the same device, a new one and another one apart`() {
        val other = RouterFingerprint("XY999", macs = setOf("AABBCCDDEEFF"))
        val bare = RouterFingerprint(macs = setOf("789A18000001"))
        // A copy with a blank model still counts as SAME, so an empty model does not make two
        // fingerprints differ.
        assertEquals(RouterIdentityKit.Check.SAME, RouterIdentityKit.check(routerFp, routerFp.copy(model = ""), null))
        assertEquals(RouterIdentityKit.Check.SAME, RouterIdentityKit.check(bare, routerFp, null), "no serial: a shared MAC decides")
        assertEquals(RouterIdentityKit.Check.OTHER, RouterIdentityKit.check(other, routerFp, null))
        assertEquals(RouterIdentityKit.Check.NEW, RouterIdentityKit.check(routerFp, null, null))
        // Giving another fleet id ("102") as the third argument yields OTHER even when no
        // fingerprint is stored for the router being checked.
        assertEquals(RouterIdentityKit.Check.OTHER, RouterIdentityKit.check(routerFp, null, "102"))
        val bureau = FleetRouter("101", "Bureau@demo")
        // Local learning is allowed when the fingerprint has a serial and its identity matches the
        // label "Bureau@demo" as "bureau".
        assertTrue(RouterIdentityKit.mayLearnLocally(bureau, routerFp.copy(identity = "bureau"), RouterIdentityKit.Check.NEW))
        // The same fingerprint with an identity that does not match the label is refused.
        assertFalse(RouterIdentityKit.mayLearnLocally(bureau, routerFp.copy(identity = "MikroTik"), RouterIdentityKit.Check.NEW))
        // A matching identity alone, with no serial or MAC, is refused too.
        assertFalse(RouterIdentityKit.mayLearnLocally(bureau, RouterFingerprint(identity = "bureau"), RouterIdentityKit.Check.NEW))
    }

    @Test
    fun `a LAN address that answers as another fleet router is flagged and forgotten`() = runBlocking {
        // 101's stored fingerprint does not match what the RouterStub reports, while 102's is the
        // one it does report. The LAN answer at HOST therefore looks like router 102.
        FingerprintStore.put("101", RouterFingerprint("OTHER-SERIAL", "RB5009"))
        FingerprintStore.put("102", routerFp)
        FleetStore.rememberLan("101", HOST)
        val list = listOf(FleetRouter("101", "Bureau@demo", localHost = HOST), FleetRouter("102", "Entrepôt@demo"))
        val s = probeState()
        // Probes only 101, with a one-permit semaphore and the runBlocking scope, against the
        // two-entry fleet list.
        probeRouter(this, Semaphore(1), list[0], list, emptyList(), s.probeDone, s.reach, s.probing, mutableStateOf(false),
            fleet, s.conflict, s.fps, s.live)
        // The conflict text for 101 names Entrepôt, the label of the router whose fingerprint the
        // LAN address answered with.
        assertTrue(s.conflict.value.getValue("101").contains("Entrepôt"), s.conflict.value.toString())
        assertEquals(HOST, FleetProbe.wrongLan["101"])
        // The wrong LAN address is kept in FleetProbe.wrongLan, and 101's remembered LAN host is
        // reset to an empty string.
        assertEquals("", FleetStore.lanHost("101"))
        assertFalse(s.reach.value.getValue("101").local)
        // wrongLan is a shared object map, so it is emptied here to keep the entry out of later
        // tests.
        FleetProbe.wrongLan.clear()
    }

    @Test
    fun `opening a fleet router lands connected through the cloud`() = runBlocking {
        val r = fleet.load(emptyList()).getOrThrow().first { it.id == "101" }
        val s = MainState(account, this)
        s.open(OpenRequest(r, null, "admin", "", remember = false, thenTab = 1))
        // open launches the connection as a job in the test's scope, so the test joins it before
        // checking the state.
        s.connectJob.value!!.join()
        assertNull(s.launcherError.value)
        assertTrue(s.connected.value)
        assertEquals(r, s.engine.remote)
        assertEquals(r, s.activeFleet.value)
        assertEquals("101", s.engine.fleetId)
        // The audit is read from the router after the remote connection; its identity is the
        // RouterStub's.
        assertEquals("MikroTik", s.audit.value!!.identity)
        s.engine.disconnect()
    }

    @Test
    fun `a local connection adopts the owning fleet entry, and offers the link when none owns it`() = runBlocking {
        val s = MainState(account, this)
        // With linkAfterConnect set and no stored fingerprint or LAN host for any fleet entry, the
        // connect ends with the link dialog open and no active fleet entry.
        s.linkAfterConnect.value = true
        s.connect(HOST, 8728, "admin", "")
        s.connectJob.value!!.join()
        assertTrue(s.connected.value)
        assertTrue(s.linkDialog.value)
        assertNull(s.activeFleet.value)

        // Linking manually to 101 makes it the active entry and stores HOST as 101's LAN host.
        LinkRouterAction(s.fleet, account, "101", s.engine, s.audit, s.activeFleet, s.linkMatch).invoke()
        assertEquals("101", s.activeFleet.value!!.id)
        assertEquals(HOST, FleetStore.lanHost("101"))

        // With 101's fingerprint now equal to the one the router reports, the next connect to the
        // same host adopts 101 by serial without offering the dialog.
        FingerprintStore.put("101", routerFp)
        s.linkDialog.value = false
        s.linkAfterConnect.value = false
        s.connect(HOST, 8728, "admin", "")
        s.connectJob.value!!.join()
        assertEquals("101", s.activeFleet.value!!.id)
        assertEquals(RouterIdentityKit.Match.SERIAL, s.linkMatch.value)
        assertFalse(s.linkDialog.value)
        s.engine.disconnect()
    }

    @Test
    fun `routes and firewall rules of the connected router that cut the cloud server are found`() = runBlocking {
        val e = SetupEngine()
        e.connectToRouter(HOST, 8728, "admin", "") {}
        e.client.addRow("/ip/route", mapOf("dst-address" to "127.0.0.0/8", "type" to "blackhole"))
        e.client.addRow("/ip/firewall/address-list", mapOf("list" to "bloques", "address" to "127.0.0.1"))
        // This filter rule drops traffic to the "bloques" list, which holds the server address.
        // Only the filter row is reported, not the address-list row.
        e.client.addRow("/ip/firewall/filter", mapOf("chain" to "forward", "action" to "drop", "dst-address-list" to "bloques"))
        e.client.addRow("/ip/firewall/filter", mapOf("chain" to "forward", "action" to "drop", "dst-address" to "10.0.0.0/8"))
        e.client.addRow("/ip/firewall/raw", mapOf("chain" to "prerouting", "action" to "drop", "dst-address" to "0.0.0.0/0"))
        val (ip, blockers) = e.serverBlockers(account.serverHost())
        assertEquals("127.0.0.1", ip)
        assertEquals(listOf("/ip/route", "/ip/firewall/filter", "/ip/firewall/raw"), blockers.map { it.path })
        // The RouterStub is shared by the whole class, so every row in these four tables is
        // removed to leave the router as the other tests expect.
        listOf("/ip/route", "/ip/firewall/address-list", "/ip/firewall/filter", "/ip/firewall/raw").forEach { p ->
            e.client.listTable(p).getOrThrow().forEach { e.client.removeRow(p, it.getValue(".id")) }
        }
        e.disconnect()
    }

    private fun probeState() = MainState(account, kotlinx.coroutines.GlobalScope)
}
