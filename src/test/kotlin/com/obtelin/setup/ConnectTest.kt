package com.obtelin.setup

import com.obtelin.stubs.RouterStub
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.util.prefs.Preferences

class ConnectTest {
    /**
     * One RouterStub serves every test in the class and is closed once, after the last test.
     */
    companion object {
        private const val HOST = "127.0.0.3"
        private val router = RouterStub(HOST, 8728, mndp = false)

        @JvmStatic @AfterAll
        fun stop() = router.close()
    }

    @BeforeEach
    fun reset() {
        RecentRouters.list().forEach { RecentRouters.forget(it) }
        Preferences.userRoot().node("com/obtelin/setup/firstlogin").clear()
    }

    /** The launcher's state, driven as MAIN drives it. */
    private fun launcher(block: suspend (MainState) -> Unit): Unit = runBlocking {
        val s = MainState(CloudAccount(CloudAccount.Prefs("http://127.0.0.1:1")), this)
        block(s)
        // connectJob is null if the block never connected. Joining it lets a connect still in
        // flight finish before the engine is shut.
        s.connectJob.value?.join()
        s.engine.disconnect()
    }

    @Test
    fun `connecting from the launcher audits the router, opens DIAG, remembers it and warns of the blank password`() = launcher { s ->
        s.connect(HOST, 8728, "admin", "")
        // connect returns before its job completes, so the job is joined before any result state
        // is read.
        s.connectJob.value!!.join()
        assertNull(s.connectError.value)
        assertTrue(s.connected.value)
        assertEquals(Page.DIAG, s.page.value)
        assertEquals(1, s.tab.value)
        val a = s.audit.value!!
        assertEquals("MikroTik", a.identity)
        assertEquals("7.14.3", a.version)
        assertEquals("192.168.88.1/24", a.lanAddress)
        assertEquals("ether1", a.wan)
        assertEquals("enterprise", a.deviceMode)
        assertTrue("container" in a.blockedFeatures && "hotspot" !in a.blockedFeatures)
        // While connected, RouterScope.key is derived from the router's serial, and disconnect
        // clears it again.
        assertEquals("sn-hf0123456789", RouterScope.key)
        val r = RecentRouters.list().single()
        assertEquals(HOST to "MikroTik", r.host to r.identity)
        // The blank password sets emptyPassword, and the flags that follow all describe the stub's
        // default setup.
        assertEquals(FirstLogin("admin", emptyPassword = true, defconf = true, defaultIdentity = true), s.firstLogin.value)
        s.disconnect()
        assertFalse(s.connected.value)
        assertEquals("", RouterScope.key)
    }

    @Test
    fun `a dismissed first-login warning is not shown again for that router`() = launcher { s ->
        FirstLoginStore.dismiss("HF0123456789")
        s.connect(HOST, 8728, "admin", "")
        s.connectJob.value!!.join()
        assertTrue(s.connected.value)
        assertNull(s.firstLogin.value)
    }

    @Test
    fun `a recent router without a saved password reconnects with an empty one`() = launcher { s ->
        RecentRouters.remember(HOST, 8728, "admin", null, "MikroTik", "hAP")
        // connectFromRecent returns its own job, which starts connectJob. Both jobs are joined,
        // outer first. The saved password is null, and the connection still succeeds.
        s.connectFromRecent(RecentRouters.list().single()).join()
        s.connectJob.value!!.join()
        assertTrue(s.connected.value)
        assertEquals(HOST, s.host.value)
    }

    @Test
    fun `a wrong password is refused with a login diagnosis, and canLogin tells the two apart`() = launcher { s ->
        s.connect(HOST, 8728, "admin", "wrong")
        s.connectJob.value!!.join()
        assertFalse(s.connected.value)
        val d = s.loginIssue.value!!
        assertTrue(d.kind in setOf(LoginDiagnosis.Kind.WRONG_CREDENTIALS, LoginDiagnosis.Kind.SSH_UNAVAILABLE), d.toString())

        val e = SetupEngine()
        e.connectToRouter(HOST, 8728, "admin", "") {}
        // canLogin checks a pair of credentials without replacing the open session, as the
        // identity read on the same client shows.
        assertTrue(e.canLogin("admin", ""))
        assertFalse(e.canLogin("admin", "nope"))
        assertEquals("MikroTik", e.client.listTable("/system/identity").getOrThrow().single()["name"], "the session is kept")
        e.disconnect()
    }

    @Test
    fun `the port scan decides between no service at all and a closed API`() = runBlocking {
        val e = SetupEngine()
        // With every probe answering false, the error reports that no service responds and the
        // scan holds five false flags.
        e.portProbe = { _, _ -> false }
        val none = assertThrows<ApiClosedException> { runBlocking { e.connectToRouter(HOST, 8728, "admin", "") {} } }
        assertTrue(none.message!!.contains("ne répond sur aucun service"))
        assertEquals(PortScan(false, false, false, false, false), none.scan)

        // Only 8291 answers, so the message says the API and SSH are both off, Winbox shows as
        // open in the summary, and no config is stored.
        e.portProbe = { _, port -> port == 8291 }
        val closed = assertThrows<ApiClosedException> { runBlocking { e.connectToRouter(HOST, 8728, "admin", "") {} } }
        assertTrue(closed.message!!.contains("API du routeur est désactivé et SSH aussi"))
        assertTrue(closed.scan.summary.contains("✓ Winbox 8291"))
        assertNull(e.config, "nothing was connected")
    }

    @Test
    fun `off the API port no scan runs, and an unreachable port reports the socket error`() = runBlocking {
        val e = SetupEngine()
        // The probe throws if it is called, so the test only passes if no scan runs when the port
        // is not 8728. Port 1 then surfaces the socket's refused error.
        e.portProbe = { _, _ -> error("no scan off the API port") }
        val err = assertThrows<Exception> { runBlocking { e.connectToRouter(HOST, 1, "admin", "") {} } }
        assertTrue(err.message!!.contains("refused", ignoreCase = true), err.message)
    }
}
