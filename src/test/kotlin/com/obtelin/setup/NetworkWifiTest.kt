package com.obtelin.setup

import androidx.compose.runtime.mutableStateOf
import com.obtelin.stubs.RouterStub
import com.obtelin.ticket.data.setup.RouterAutoSetup
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.File
import java.time.Duration
import java.time.LocalDateTime

/**
 * Tabs 2 and 10 on router stand-ins with their seeded LAN: 127.0.0.23 (map, devices, actions) and 127.0.0.24 (ports
 * and Wi-Fi); their uplink is the tests' OBTELIN_ROUTER_UPLINK, 127.0.0.1:18795, closed unless a test opens it.
 */
class NetworkWifiTest {
    companion object {
        private val router = RouterStub("127.0.0.23", 8728, mndp = false)
        private val other = RouterStub("127.0.0.24", 8728, mndp = false)
        /**
         * Both engines connect while the companion is initialised; getOrThrow makes a failed
         * connect fail the whole class.
         */
        private val engine = SetupEngine().apply { runBlocking { connect("127.0.0.23", "admin", "").getOrThrow() } }
        private val engine2 = SetupEngine().apply { runBlocking { connect("127.0.0.24", "admin", "").getOrThrow() } }
        /**
         * MACs of the seeded LAN devices, in the order lanDevices is expected to return them.
         */
        private const val PC = "3C:52:82:4A:10:01"
        private const val PHONE = "A4:5E:60:12:34:56"
        private const val CPE = "24:A4:3C:0B:2E:11"
        private const val LAPTOP = "F0:99:B6:00:00:07"

        @JvmStatic @AfterAll
        fun stop() { router.close(); other.close() }
    }

    /**
     * Runs the suspend block under withUplink, blocking until it finishes, so the Internet and
     * ping checks inside it see the uplink open.
     */
    private fun <T> uplinkOpen(block: suspend () -> T): T = withUplink {
        runBlocking { block() }
    }
    private fun rows(path: String) = runBlocking { engine.client.listTable(path).getOrThrow() }

    @Test
    fun `the map shows its sections and warnings, the router's Internet test, portal fixes, and repairs the DNS`(): Unit = runBlocking {
        // readNetworkMap returns the raw tables, the map built from them and the router's Internet
        // check, which the next lines use in turn.
        val (t, map, check) = engine.readNetworkMap()
        assertEquals(listOf("Internet (WAN)", "Pont bridge", "Ports", "Wi-Fi"), map.sections.map { it.title })
        assertTrue("aucune route Internet active" in map.warnings && "aucun portail (hotspot) installé" in map.warnings, map.warnings.toString())
        val ether2 = map.sections.single { it.kind == "ports" }.rows.single { it.label == "ether2" }
        assertEquals(NetState.OK to "réseau local (bridge) · câble branché", ether2.state to ether2.value)
        // Uplink closed: no Internet, worth retrying while the WAN's DHCP searches, and the names are not judged.
        assertTrue(check!!.let { !it.ok && it.retryable && it.detail.contains("searching") }, check.detail)
        assertTrue(map.sections.first().rows.none { it.label == "Résolution des noms" })
        // A portal on the bridge that the Wi-Fi left: one fix, its warning after the sections' own.
        val hs = mapOf("name" to "hotspot1", "interface" to "bridge", "profile" to "default")
        // Adding a key with + replaces it, so the hotspot table is added and the bridge-port table
        // is swapped for one without wlan1. This leaves the portal's bridge missing its radio.
        val review = NetworkMap.build(t + ("/ip/hotspot" to listOf(hs)) + ("/interface/bridge/port" to t["/interface/bridge/port"]!!.filter { it["interface"] != "wlan1" }))
        assertEquals(1, review.fixable)
        assertEquals("la radio wlan1 n'est pas dans le pont du portail (bridge) : son Wi-Fi échappe au portail", review.warnings.last())
        // The repair changes the DNS table for the rest of the class, and later tests do not
        // restore it.
        assertEquals("DNS réparé : serveurs 1.1.1.1,8.8.8.8, relais pour le réseau local, cache vidé", RouterAutoSetup.repairDns(engine.client, " "))
        assertEquals("1.1.1.1,8.8.8.8" to "true", rows("/ip/dns").single().let { it["servers"] to it["allow-remote-requests"] })
        uplinkOpen {
            val ok = engine.checkInternet("ether1")
            assertTrue(ok.ok && ok.dnsOk && ok.detail.endsWith("DNS OK"), ok.detail)
            // With the uplink open, the map's WAN section gains a name-resolution row reading
            // "fonctionne".
            assertEquals("fonctionne", engine.readNetworkMap().second.sections.first().rows.single { it.label == "Résolution des noms" }.value)
        }
    }

    @Test
    fun `live devices, one per MAC under ether2, ether3 and wlan1, a TopoLive with rates, the tree and the search`(): Unit = runBlocking {
        val ds = engine.lanDevices()
        // One device per MAC, ordered by port. The CPE and the phone share ether3.
        assertEquals(listOf(PC to "ether2", PHONE to "ether3", CPE to "ether3", LAPTOP to "wlan1"), ds.map { it.mac to it.port })
        assertEquals("127.0.0.1", ds.first().ip) // the API client, as the stand-in sees it
        val cpe = ds.single { it.mac == CPE }
        // The CPE is classed as a router, shown by its name and given a model, while its access is
        // still unknown.
        assertEquals(listOf(DeviceKind.ROUTER, "Antenne-Est", "Ubiquiti NanoStation", DeviceAccess.UNKNOWN),
            listOf(cpe.kind, DeviceKit.display(cpe), EquipmentKit.model(cpe), cpe.access))
        assertEquals(listOf("ether2", "ether3", "wlan1"), DeviceKit.byPort(ds).map { it.port })
        // Two snapshots taken 300 ms apart let the bridge's byte counters move, so its rates are
        // positive both ways.
        val first = topoLive(engine)
        Thread.sleep(300)
        val cur = topoLive(engine)
        assertEquals(ds.map { it.mac }.toSet(), cur.present)
        assertTrue(TopoKit.rate(first, cur, "bridge").let { it.first > 0 && it.second > 0 })
        assertEquals(0L to 0L, TopoKit.rate(first, cur, "ether4")) // no cable
        val (nodes, edges) = TopoKit.layout("MikroTik", "hAP ax^2", ds)
        // The layout has the router, one node per used port, an equipment node for the CPE and one
        // client node per port.
        assertEquals(setOf("router", "port:ether2", "port:ether3", "port:wlan1", "eq:$CPE", "cl:ether2", "cl:ether3", "cl:wlan1"), nodes.map { it.id }.toSet())
        // The phone is the only client under ether3, because the CPE there is drawn as equipment.
        assertEquals(listOf(PHONE), nodes.single { it.id == "cl:ether3" }.clients.map { it.mac })
        assertTrue(TEdge("port:ether3", "eq:$CPE", DeviceAccess.UNKNOWN, "ether3") in edges)
        // A leading space and upper case still find the phone; each result pairs a node id with
        // the matching client MAC.
        assertEquals(listOf("cl:ether3" to PHONE), TopoKit.search(nodes, " GALAXY"))
        // A match on the equipment node comes back with a null MAC.
        assertEquals(listOf("eq:$CPE" to null), TopoKit.search(nodes, "airos"))
        val pings = mutableStateOf(emptyMap<String, Int>())
        val stranger = ds.first().copy(mac = "02:00:00:00:00:01")
        // A device is online if its MAC is in the snapshot's present set; a MAC seen neither there
        // nor in pings is offline.
        assertEquals(listOf(true, false), listOf(networkLivePanelOnline(cur, pings, cpe), networkLivePanelOnline(cur, pings, stranger)))
        pings.value = mapOf(stranger.mac to 1)
        // A ping entry for the MAC alone is enough for OnlineFilter to accept the device.
        assertTrue(OnlineFilter(cur, pings)(stranger))
    }

    @Test
    fun `device actions change the tables (name, access by group, temporary stamp, equipment cap)`(): Unit = runBlocking {
        val phone = engine.lanDevices().single { it.mac == PHONE }
        DeviceNames.set(PHONE, "Caisse 2")
        assertEquals("Caisse 2", DeviceKit.display(phone))
        DeviceNames.set(PHONE, "")
        // Setting an empty name removes the custom name, so the display falls back to the device's
        // host name.
        assertEquals("Galaxy-A14", DeviceKit.display(phone))
        // The phone joins the CPE's group; blocking the CPE blocks both.
        engine.addBinding(PHONE, "", BindType.REGULAR, "@Antenne-Est")
        var ds = engine.lanDevices()
        val cpe = ds.single { it.mac == CPE }
        assertEquals(listOf(PHONE), DeviceKit.attached(cpe, ds).map { it.mac })
        assertEquals("Antenne-Est et 1 appareil(s) : bloqué", engine.setDeviceAccess(cpe, BindType.BLOCKED, ds))
        assertEquals(listOf(PHONE to "blocked", CPE to "blocked"), rows("/ip/hotspot/ip-binding").map { it["mac-address"] to it["type"] })
        // Every binding carries the comment "jpc @Antenne-Est", which is the tag the revert script
        // looks for.
        assertTrue(rows("/ip/hotspot/ip-binding").all { it["comment"] == "jpc @Antenne-Est" })
        ds = engine.lanDevices()
        assertTrue(ds.filter { it.mac in setOf(PHONE, CPE) }.all { it.access == DeviceAccess.BLOCKED && it.group == "Antenne-Est" })
        // 90 minutes without portal, undone at the router's own time.
        val before = rows("/system/clock").single().let { TopoKit.routerClock(it["date"]!!, it["time"]!!)!! }
        assertTrue(engine.stampDevice(cpe, ds, 90).startsWith("Antenne-Est sans portail jusqu'au "))
        val task = rows("/system/scheduler").single { it["name"] == "jpc-tmp-Antenne-Est" }
        val end = TopoKit.routerClock(task["start-date"]!!, task["start-time"]!!)!!
        // The scheduler end must fall within 0 to 5 seconds of the router clock read before the
        // call plus 90 minutes, which allows for time passing during the call.
        assertTrue(Duration.between(before.plusMinutes(90), end).seconds in 0..5, "$before → $end")
        assertEquals(TopoKit.revertScript("Antenne-Est", "jpc-tmp-Antenne-Est"), task["on-event"])
        // While the stamp is active, both of the group's bindings are bypassed instead of blocked.
        assertTrue(rows("/ip/hotspot/ip-binding").all { it["type"] == "bypassed" })
        // topoLive exposes the temporary stamp as the group name mapped to the task's start date
        // and time.
        assertEquals("${task["start-date"]} ${task["start-time"]}", topoLive(engine).temporary["Antenne-Est"])
        // The cap covers the CPE and its group.
        assertEquals("Antenne-Est plafonné à 5M/10M (2 adresse(s))", engine.capEquipment(cpe, ds, "5M/10M"))
        // The single queue targets both group addresses as /32 entries.
        assertEquals("192.168.88.253/32,192.168.88.254/32" to "5M/10M", rows("/queue/simple").single().let { it["target"] to it["max-limit"] })
        val q = equipmentQueues(engine).getValue("Antenne-Est")
        assertEquals(Triple("jpc-eq-Antenne-Est", "5M/10M", listOf("192.168.88.253", "192.168.88.254")), Triple(q.name, q.rate, q.targets))
        // An empty rate removes the cap, and no queue or equipment queue is left.
        assertEquals("Antenne-Est : plus de plafond", engine.capEquipment(cpe, ds, ""))
        assertTrue(rows("/queue/simple").isEmpty() && fetchEqQueues(engine).isEmpty())
        // Bindings and the scheduler task are removed because engine is shared with later tests.
        rows("/ip/hotspot/ip-binding").forEach { engine.removeBinding(it[".id"]!!) }
        engine.client.removeRow("/system/scheduler", task[".id"]!!).getOrThrow()
    }

    @Test
    fun `ping answers for its ARP and the outside, and the web page opens locally or through the remote router`(): Unit = runBlocking {
        uplinkOpen {
            // With the uplink open, the ARP-known neighbour and the outside address each answer
            // all 4 pings, and an unknown LAN address answers none.
            assertEquals(listOf(4, 4, 0), listOf("192.168.88.254", "8.8.8.8", "192.168.88.77").map { engine.client.ping(it, 4).getOrThrow() })
        }
        assertEquals(0, engine.client.ping("192.168.88.254", 2).getOrThrow()) // uplink closed
        val ds = engine.lanDevices()
        val cpe = ds.single { it.mac == CPE }
        // A default CloudAccount that is not signed in is enough here, since these paths only use
        // the engine.
        val fleet = FleetService(CloudAccount())
        // LOCAL gives the CPE an https URL on its LAN address, while AUTO gives the phone plain
        // http.
        assertEquals("Interface web de Antenne-Est : https://192.168.88.253/", networkLivePanelWebAction(engine, fleet, cpe, WebPath.LOCAL))
        assertEquals("Interface web de Galaxy-A14 : http://192.168.88.254/", networkLivePanelWebAction(engine, fleet, ds.single { it.mac == PHONE }, WebPath.AUTO))
        // Asking for REMOTE while engine.remote is null throws and names the missing remote path.
        assertEquals("routeur ouvert en local : pas de chemin à distance",
            assertThrows<IllegalStateException> { runBlocking { networkLivePanelWebAction(engine, fleet, cpe, WebPath.REMOTE) } }.message)
        // Once engine.remote is set, AUTO goes through the VPS host and web port. The finally
        // block resets it because engine is shared.
        engine.remote = FleetRouter("7", "Bureau", tunnelIp = "10.8.0.7", vpsHost = "127.0.0.1", apiPort = 18728, webPort = 18081)
        try {
            // Two calls in a row still leave a single "jpc-web" NAT rule, so a repeat call does
            // not add a duplicate.
            repeat(2) { assertEquals("Interface web de Antenne-Est : https://127.0.0.1:18081/", networkLivePanelWebAction(engine, fleet, cpe, WebPath.AUTO)) }
            val nat = rows("/ip/firewall/nat").single { it["comment"] == "jpc-web" }
            // The rule sends the tunnel address on port 80 to the CPE on port 443.
            assertEquals(listOf("dstnat", "10.8.0.7", "80", "dst-nat", "192.168.88.253", "443"),
                listOf("chain", "dst-address", "dst-port", "action", "to-addresses", "to-ports").map { nat[it] })
            engine.client.removeRow("/ip/firewall/nat", nat[".id"]!!).getOrThrow()
        } finally { engine.remote = null }
    }

    @Test
    fun `the full map lays the ports out with their devices, keeps by filter, and exports the CSV inventory`(): Unit = runBlocking {
        // The phone is marked blocked only in this in-memory list; the router's bindings stay
        // unchanged.
        val ds = engine.lanDevices().map { if (it.mac == PHONE) it.copy(access = DeviceAccess.BLOCKED) else it }
        val c = CartoKit.layout("MikroTik", "hAP ax^2", ds)
        // With three used ports, three group nodes and three clients, the CPE is the single
        // equipment node.
        assertEquals(mapOf(CKind.ROUTER to 1, CKind.PORT to 3, CKind.EQUIPMENT to 1, CKind.GROUP to 3, CKind.CLIENT to 3),
            c.nodes.groupingBy { it.kind }.eachCount())
        val x = listOf("ether2", "ether3", "wlan1").map { p -> c.nodes.single { it.id == "port:$p" }.x }
        // The port nodes' x positions rise in port order, so the ports are laid out left to right.
        assertEquals(x.sorted(), x)
        assertEquals(listOf(PHONE), CartoKit.layout("MikroTik", "", ds, CFilter.BLOCKED).nodes.filter { it.kind == CKind.CLIENT }.map { it.device!!.mac })
        // The test's online predicate treats every device except the laptop as online.
        val online = { d: LanDevice -> d.mac != LAPTOP }
        assertEquals(mapOf(CFilter.ALL to listOf(PC, PHONE, CPE, LAPTOP), CFilter.EQUIPMENT to listOf(CPE), CFilter.ONLINE to listOf(PC, PHONE, CPE),
            CFilter.OFFLINE to listOf(LAPTOP), CFilter.FREE to emptyList(), CFilter.BLOCKED to listOf(PHONE)),
            CFilter.entries.associateWith { f -> ds.filter { CartoKit.keep(it, f, online) }.map { it.mac } })
        val f = saveDevicesCsv(ds, online)
        // The CSV is written under the user's home folder.
        assertTrue(f.path.startsWith(System.getProperty("user.home")))
        val lines = f.readText().split("\r\n")
        // Rows end with CRLF. The file starts with a byte-order mark, and its headers are quoted
        // and separated by semicolons.
        assertTrue(lines[0].startsWith("\uFEFF\"Nom\";\"Adresse IP\";\"Adresse MAC\";\"Port\""), lines[0])
        // The first column is the display name, and the PC, which has no name, shows its MAC.
        assertEquals(listOf(PC, "Antenne-Est", "Galaxy-A14", "MacBook-Awa"), lines.drop(1).map { it.substringBefore(';').trim('"') })
        // The last row is the laptop, with its port "wlan1" and a "non" field.
        assertTrue(lines.last().contains("\"wlan1\"") && lines.last().contains("\"non\""), lines.last())
    }

    @Test
    fun `topology rules (rate reset, link level, the router clock's two formats, the revert script's tag)`() {
        // Builds a snapshot holding a single ether2 counter pair taken at time at.
        fun live(rx: Long, tx: Long, at: Long) = TopoLive(mapOf("ether2" to PortStat("ether2", "ether", true, rx, tx, "")), emptySet(), emptyMap(), emptyMap(), at)
        // The rate is the byte change × 8 × 1000 ÷ elapsed time. Receive goes 1000→2000 over 500,
        // giving 16 000; send goes 1000→1500, giving 8 000.
        assertEquals(16_000L to 8_000L, TopoKit.rate(live(1000, 1000, 0), live(2000, 1500, 500), "ether2"))
        // A receive counter that drops (5000→100) is read as a reset and gives 0 for that
        // direction only.
        assertEquals(0L to 8_000L, TopoKit.rate(live(5000, 1000, 0), live(100, 1500, 500), "ether2")) // counters reset
        // With no earlier snapshot there is nothing to compare, so both rates are 0.
        assertEquals(0L to 0L, TopoKit.rate(null, live(9, 9, 9), "ether2"))
        // Bit rates map to link levels: 2 000→0, 30 000→1, 1 000 000→2, 1 000 000 000→4.
        assertEquals(listOf(0, 1, 2, 4), listOf(2_000L, 30_000L, 1_000_000L, 1_000_000_000L).map(TopoKit::level))
        val t = LocalDateTime.of(2026, 4, 27, 0, 50)
        // The router clock accepts both the ISO date and the lower-case month-abbreviation date; a
        // day-first slash date gives null.
        assertEquals(listOf(t, t, null), listOf("2026-04-27", "apr/27/2026", "27/04/2026").map { TopoKit.routerClock(it, "00:50:00") })
        assertEquals("2026-04-27" to "apr/27/2026", TopoKit.routerDate(t, true) to TopoKit.routerDate(t, false))
        val s = TopoKit.revertScript("kids", "jpc-tmp-kids")
        // "jpc @kids " is 10 characters, so [:pick $c 0 10] also matches comments that have more
        // text after the tag. The script ends by removing its own scheduler entry.
        assertTrue(s.contains("\$c=\"jpc @kids\" || [:pick \$c 0 10]=\"jpc @kids \"") && s.endsWith("/system scheduler remove [find name=\"jpc-tmp-kids\"]"), s)
        // The group name is cleaned for the tag: the space becomes a dash and "!" is dropped.
        assertTrue(TopoKit.revertScript("Salle 2!", "x").contains("\"jpc @Salle-2\""))
    }

    @Test
    fun `map rules (uplink precedence) and the Wi-Fi signal's thresholds`() {
        // Builds a map from one active default route with the given extra fields, plus an optional
        // bound DHCP client. It returns the WAN row's value before " ·".
        fun wan(route: Map<String, String>, dhcp: String? = null) = NetworkMap.build(mapOf(
            "/ip/route" to listOf(mapOf("dst-address" to "0.0.0.0/0", "active" to "true") + route),
            "/ip/dhcp-client" to listOfNotNull(dhcp?.let { mapOf("interface" to it, "status" to "bound") }),
        )).sections.first().rows.first().value.substringBefore(" ·")
        val status = "gateway-status" to "10.0.0.1 reachable via ether5"
        // Order of choice: the interface after % in immediate-gw comes first, then a gateway that
        // names an interface, then the "via" interface of gateway-status, and last a bound DHCP
        // client's interface.
        assertEquals("ether1", wan(mapOf("immediate-gw" to "10.0.0.1%ether1", "gateway" to "pppoe-out1", status), "ether4"))
        assertEquals("pppoe-out1", wan(mapOf("gateway" to "pppoe-out1", status), "ether4"))
        assertEquals("ether5", wan(mapOf("gateway" to "10.0.0.1", status), "ether4"))
        assertEquals("ether4", wan(mapOf("gateway" to "10.0.0.1"), "ether4"))
        assertEquals(listOf("excellent", "bon", "bon", "faible", "faible", "mauvais", "inconnu"),
            listOf(-60, -61, -70, -71, -80, -81, null).map { WifiKit.quality(it).first })
        assertEquals(listOf(C.Success, C.Error), listOf(-60, -81).map { WifiKit.quality(it).second })
    }

    @Test
    fun `a port leaves the portal through the map's action runner, which reports and reads everything again`(): Unit = runBlocking {
        val busy = mutableStateOf(false); val msg = mutableStateOf("" to true)
        val devices = mutableStateOf<List<LanDevice>>(emptyList()); val portPass = mutableStateOf<List<String>>(emptyList())
        val live = mutableStateOf(NO_LIVE); val prev = mutableStateOf(NO_LIVE)
        // The runner is called with a label and an action. On success it reports, records the port
        // that left the portal and reads the devices and live stats again.
        coroutineScope { NetworkLivePanelScopeAction(this, busy, msg, engine2, devices, portPass, live, prev)("Port ether2") { engine2.setPortMode("ether2", true) } }
        assertTrue(msg.value.second && msg.value.first.startsWith("ether2 sans portail"), msg.value.first)
        assertEquals(listOf("ether2"), portPass.value)
        // On the first run prev stays NO_LIVE, because no earlier snapshot existed to move into
        // it.
        assertTrue(devices.value.size == 4 && live.value.at > 0 && prev.value == NO_LIVE && !busy.value)
        coroutineScope { networkLivePanelAct(this, busy, msg, engine2, devices, portPass, live, prev, "Port ether1") { engine2.setPortMode("ether1", true) } }
        // A failed action reports "label : échec, error" with a false flag; here the action is
        // refused because ether1 is the WAN port.
        assertEquals("Port ether1 : échec, ether1 est le port Internet (WAN) : impossible" to false, msg.value)
        // The second run moved the earlier live snapshot into prev.
        assertTrue(prev.value.at > 0)
    }

    @Test
    fun `tab 10 lists its client, joins « MikroTik-000006 » through netsh, reports a failed join, and disconnects`(): Unit = runBlocking {
        // A hotspot session for the laptop lets wifiClients attach the hotspot user to the
        // wireless client.
        engine2.client.addRow("/ip/hotspot/active", mapOf("user" to "t4821", "mac-address" to LAPTOP, "address" to "192.168.88.252")).getOrThrow()
        val c = engine2.wifiClients().single()
        assertEquals(listOf(LAPTOP, "wlan1", "192.168.88.252", "MacBook-Awa", "t4821"), listOf(c.mac, c.iface, c.ip, c.host, c.hsUser))
        // The client has signal -58 (excellent), a formatted transmit rate and a byte count.
        assertEquals(listOf(-58, "excellent", "144.4 Mb/s", 54_272_000L), listOf(c.signal, WifiKit.quality(c.signal).first, WifiKit.rate(c.txRate), c.bytes))
        assertFalse(WindowsWifi.reachesViaWifi("127.0.0.24"))
        assertEquals("Ce PC rejoint « MikroTik-000006 » (réseau ouvert)", engine2.joinRouterWifi())
        // The folder under HOME where the netsh used by these tests keeps the Wi-Fi profiles it
        // was given.
        val state = File(System.getenv("HOME"), ".obtelin-stub-windows/wlan")
        assertTrue(state.listFiles()!!.any { it.readText().contains("<name>MikroTik-000006</name>") })
        // The stand-in cannot keep the profile (its folder is a file): netsh prints an Error line.
        state.deleteRecursively(); state.writeText("")
        try {
            assertFalse(WindowsWifi.connect("MikroTik-000006", null))
            assertEquals("Windows n'a pas rejoint « MikroTik-000006 »", assertThrows<IllegalStateException> { runBlocking { engine2.joinRouterWifi() } }.message)
        } finally { state.delete() }
        // The client keeps its table and row id, and removing that row also empties the
        // registration table.
        engine2.client.removeRow(c.table, c.id).getOrThrow()
        assertTrue(engine2.wifiClients().isEmpty())
        assertNull(engine2.client.listTable("/interface/wireless/registration-table").getOrThrow().firstOrNull())
    }
}
