package com.obtelin.setup

import androidx.compose.runtime.mutableStateOf
import com.obtelin.stubs.RouterStub
import com.obtelin.ticket.data.routeros.RouterOsClient
import com.obtelin.ticket.domain.model.RouterConfig
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** Tabs 13, 8 and 9 on a router stand-in (127.0.0.21); the test client is seen from 127.0.0.1. */
class AdminToolsTest {
    companion object {
        private val router = RouterStub("127.0.0.21", 8728, mndp = false)
        /**
         * Connects once as admin with an empty password; every test below reuses this session.
         */
        private val engine = SetupEngine().apply { runBlocking { connect("127.0.0.21", "admin", "").getOrThrow() } }

        @JvmStatic @AfterAll
        fun stop() = router.close()
    }

    /**
     * Opens a fresh client with the given credentials, reads /system/identity and disconnects. The
     * result of connect is ignored; only the read's success counts, so a bad password, an address
     * limit or a disabled account all give false.
     */
    private fun login(user: String, pw: String) = runBlocking {
        val c = RouterOsClient(); c.connect(RouterConfig("t", host = "127.0.0.21", username = user, password = pw))
        c.listTable("/system/identity").also { c.disconnect() }.isSuccess
    }
    /**
     * Reads the account list anew on each call; single throws unless exactly one account has that
     * name.
     */
    private suspend fun user(name: String) = engine.routerUsers().single { it.name == name }

    @Test
    fun `a technician account logs in, is renamed, disabled and refused, limited by address, and removed`(): Unit = runBlocking {
        val pw = mutableStateOf(""); val name = mutableStateOf("tech1"); val note = mutableStateOf("")
        // addRouterUserAndReset must empty the name field and refill pw with a 12-character value,
        // as the next line checks.
        addRouterUserAndReset(engine, "tech1", "Motdepasse1", RouterRole.TECH, "", "", name, note, pw)
        assertTrue(name.value.isEmpty() && pw.value.length == 12)
        // TECH maps to group jpc-technicien, whose policy includes !policy.
        assertEquals("jpc-technicien", user("tech1").group)
        assertTrue(engine.client.listTable("/user/group").getOrThrow().single { it["name"] == "jpc-technicien" }["policy"]!!.contains("!policy"))
        assertTrue(login("tech1", "Motdepasse1"))
        // After the rename, user() is called with the new name, since it rereads the list each
        // time.
        renameRouterUserAction(engine, user("tech1"), "tech2")
        setRouterPasswordAction(engine, user("tech2"), "Nouveau-mdp9")
        assertTrue(login("tech2", "Nouveau-mdp9"))
        setRouterUserAddressAction(engine, user("tech2"), "10.0.0.0/8")
        assertFalse(login("tech2", "Nouveau-mdp9"))
        setRouterUserAddressAction(engine, user("tech2"), "")
        // A disabled account is refused even with the right password.
        engine.setRouterUserEnabled(user("tech2"), false)
        assertFalse(login("tech2", "Nouveau-mdp9"))
        assertEquals("compte « tech2 » supprimé", engine.removeRouterUser(user("tech2")))
        // The engine's own admin login appears among the sessions with via api.
        assertTrue(engine.adminSessions().any { it.name == "admin" && it.via == "api" })
    }

    @Test
    fun `the last admin, one's own rights and the technical account are protected`(): Unit = runBlocking {
        // me is the account the engine is logged in as, so removing it or demoting it must both be
        // refused.
        val me = user("admin")
        assertEquals("impossible de supprimer le compte que vous utilisez", assertThrows<IllegalArgumentException> { engine.removeRouterUser(me) }.message)
        assertEquals("vous ne pouvez pas retirer vos propres droits d'administrateur", assertThrows<IllegalArgumentException> { engine.setRouterUserRole(me, RouterRole.SELLER) }.message)
        // chef is a second full account. OBTELIN_API_USER is an account whose password change must
        // be refused as managed by the server.
        engine.client.addRow("/user", mapOf("name" to "chef", "group" to "full", "password" to "x")).getOrThrow()
        engine.client.addRow("/user", mapOf("name" to OBTELIN_API_USER, "group" to "full", "password" to "y")).getOrThrow()
        assertTrue(assertThrows<IllegalArgumentException> { engine.setRouterPassword(user(OBTELIN_API_USER), "Tres-long-9") }.message!!.contains("géré par le serveur"))
        // With chef disabled, demoting chef to VIEWER is refused with the last-active-admin
        // message.
        engine.setRouterUserEnabled(user("chef"), false)
        assertEquals("il doit rester au moins un administrateur actif", assertThrows<IllegalArgumentException> { engine.setRouterUserRole(user("chef"), RouterRole.VIEWER) }.message)
        // Both extra accounts are removed through the raw client so they do not carry into later
        // tests.
        engine.client.removeRow("/user", user("chef").id).getOrThrow()
        engine.client.removeRow("/user", user(OBTELIN_API_USER).id).getOrThrow()
        assertEquals("Administrateur" to "full", RouterRole.ADMIN.label to RouterRole.of("full")!!.group)
        // VIEWER keeps read and api and negates write, following the given set's order:
        // read,api,!write.
        assertEquals("read,api,!write", AdminKit.policy(RouterRole.VIEWER, linkedSetOf("read", "api", "write")))
        // validName accepts dots and @, and rejects a one-character name and names with spaces.
        assertTrue(AdminKit.validName("tech.1@site") && !AdminKit.validName("a") && !AdminKit.validName("nom avec espace"))
    }

    @Test
    fun `one's own password changes and the session goes on, then unencrypted services are closed`(): Unit = runBlocking {
        // told receives whatever the notify callback is given, expected to be the new password.
        var told = ""
        val msg = mutableStateOf("" to true)
        changeOwnPasswordAndNotify(engine, "Admin-pass1", { told = it }, msg, mutableStateOf(true))
        assertTrue(msg.value.second && told == "Admin-pass1", msg.value.toString())
        // The stored config takes the new password, and the client still reads with a fingerprint
        // kept, so the session survives the change.
        assertEquals("Admin-pass1", engine.config!!.password)
        assertTrue(engine.client.listTable("/system/identity").isSuccess && engine.fingerprint != null)
        val services = mutableStateOf(engine.routerServices())
        // closeUnencryptedServices must disable every service marked risky.
        closeUnencryptedServices(engine, services)
        assertTrue(engine.routerServices().filter { it.risky }.all { it.disabled })
        // An empty password is refused with the eight-character minimum message and false.
        changeOwnPasswordAndNotify(engine, "", {}, msg, mutableStateOf(true))
        assertEquals("8 caractères minimum" to false, msg.value)
    }

    @Test
    fun `RoMON finds its neighbours, a restore point is saved with its export and deleted, and the device mode is asked`(): Unit = runBlocking {
        val secret = mutableStateOf("sesame-ouvre")
        // Saving a secret must leave RoMON enabled with a secret set.
        romonSecretEnableAction(engine, secret)
        assertTrue(engine.romonState().let { it.enabled && it.hasSecret })
        val peers = mutableStateOf<List<RomonNeighbor>>(emptyList())
        // Discovery must report the two neighbours the stub answers with.
        assertEquals("2 équipement(s) MikroTik joignable(s) par RoMON", romonDiscoverAction(engine, peers))
        romonSecretAction(engine, false, secret)
        manualRestorePointAction(engine)
        val p = engine.restorePoints().single()
        // The name must be jpc-securite-, eight digits, a dash, four digits, then -manuel.backup.
        // A .rsc export with the same base name must also sit in /file.
        assertTrue(Regex("^jpc-securite-\\d{8}-\\d{4}-manuel\\.backup$").matches(p.name) && p.size > 0, p.toString())
        assertTrue(engine.client.listTable("/file").getOrThrow().any { it["name"] == p.name.replace(".backup", ".rsc") })
        deleteRestorePointAction(engine, p)
        assertTrue(engine.restorePoints().isEmpty())
        // A device-mode request must leave the mode pending rather than applied.
        engine.requestMode("advanced", mapOf("container" to true))
        assertTrue(untilApplied({ engine.deviceModeState() }) { it.pending }.pending)
        // Versions 7.17 and 7.14.3 (stable) give different mode names, advanced and enterprise;
        // the trailing (stable) suffix is accepted.
        assertEquals("advanced" to "enterprise", com.obtelin.ticket.data.setup.RouterAutoSetup.fullModeName("7.17") to com.obtelin.ticket.data.setup.RouterAutoSetup.fullModeName("7.14.3 (stable)"))
    }

    @Test
    fun `a console command reads, a dangerous one is flagged, ping answers 8 of 8, and the export comes by SSH`(): Unit = runBlocking {
        // Console syntax with a ?interface=bridge filter must return only the bridge address row.
        val r = TechTools.run(engine.client, "ip address print ?interface=bridge")
        assertEquals("192.168.88.1/24", r.rows.single()["address"])
        // Reboot and remove commands are flagged as dangerous, in slash or space form; a print is
        // not.
        assertTrue(TechTools.isDangerous("/system/reboot") && TechTools.isDangerous("ip address remove numbers=*1") && !TechTools.isDangerous("/ip/address/print"))
        // parse splits the path from name=value pairs and drops the quotes around a value
        // containing a space; the third part is empty here.
        assertEquals(Triple("/system/identity/set", mapOf("name" to "Mon Relais"), emptyMap<String, String>()), TechTools.parse("system/identity/set name=\"Mon Relais\""))
        val out = mutableStateOf("")
        withUplink {
            PingToolAction(engine, mutableStateOf("8.8.8.8"), out).run()
        }
        // Inside withUplink the ping must report 8/8 replies and 0 % loss.
        assertTrue(out.value.startsWith("8/8 réponses · pertes 0 %"), out.value)
        // Outside withUplink, two pings to the same target must give 100 % loss.
        assertEquals(100, engine.client.pingStats("8.8.8.8", 2).getOrThrow().lossPercent)
        // The export text must include the bridge address line.
        assertTrue(engine.exportRouterConfig().getOrThrow().contains("/ip address add address=192.168.88.1/24"))
    }

    @Test
    fun `the antenna wizard makes wlan1 a station with a DHCP client and NAT`(): Unit = runBlocking {
        // wlan1 is first removed from its bridge port; single() fails unless it is a member
        // exactly once.
        engine.client.removeRow("/interface/bridge/port", engine.client.listTable("/interface/bridge/port").getOrThrow().single { it["interface"] == "wlan1" }[".id"]!!).getOrThrow()
        // Runs the STATION role with SSID Relais and its passphrase. The first log line must name
        // the station mode.
        val log = TechTools.configureAntenna(engine.client, TechTools.AntennaPlan(TechTools.AntennaRole.STATION, "Relais", "motdepasse")).getOrThrow()
        assertTrue(log.first().contains("wlan1 : mode station"), log.toString())
        assertEquals("station", engine.client.listTable("/interface/wireless").getOrThrow().single()["mode"])
        assertTrue(engine.client.listTable("/ip/dhcp-client").getOrThrow().any { it["interface"] == "wlan1" })
        assertTrue(engine.client.listTable("/ip/firewall/nat").getOrThrow().any { it["out-interface"] == "wlan1" && it["action"] == "masquerade" })
    }

    @Test
    fun `a reset that drops the link is reported done, one the router refuses is shown`(): Unit = runBlocking {
        RouterStub("127.0.0.22", 8728, mndp = false).use {
            val refused = SetupEngine().apply {
                // This client's runDetached always fails with refusé, so the reset command itself
                // is refused.
                clientFactory = { object : RouterOsClient() {
                    override suspend fun runDetached(path: String, params: Map<String, String>) = Result.failure<Unit>(IllegalStateException("refusé"))
                } }
                connect("127.0.0.22", "admin", "").getOrThrow()
            }
            val msg = mutableStateOf("" to true)
            resetConfigAction(refused, true, true, { _, _ -> }, msg, mutableStateOf(true))
            // A refusal is shown as its message with false.
            assertEquals("refusé" to false, msg.value)
            // other uses the default client. Its reset must report the MikroTik factory
            // configuration through the callback and leave other.config null.
            val other = SetupEngine().apply { connect("127.0.0.22", "admin", "").getOrThrow() }
            var done = ""
            resetConfigAction(other, true, true, { m, _ -> done = m }, msg, mutableStateOf(true))
            assertTrue(done.contains("configuration MikroTik d'usine") && other.config == null, done)
        }
    }
}
