package com.obtelin.setup

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import com.obtelin.stubs.RouterStub
import com.obtelin.ticket.data.setup.FreshStart
import com.obtelin.ticket.data.setup.RouterAutoSetup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Tab 1's pages on a router stand-in (127.0.0.25); its uplink is the tests' 127.0.0.1:18795. */
class WizardTest {
    companion object {
        private val router = RouterStub("127.0.0.25", 8728, mndp = false)
        private val engine = SetupEngine().apply { runBlocking { connect("127.0.0.25", "admin", "").getOrThrow() } }

        @JvmStatic @AfterAll
        fun stop() = router.close()
    }

    @Test
    fun `refresh audits again, derives the options and the bridge ports, and forgets a mode request no longer pending`(): Unit = runBlocking {
        val audit = mutableStateOf<RouterAutoSetup.Audit?>(null)
        val opts = mutableStateOf<RouterAutoSetup.Options?>(null)
        val ports = mutableStateOf<Set<String>>(emptySet())
        val mode = mutableStateOf<String?>("advanced")
        // The trailing () invokes the action, which fills audit, opts and ports and resets mode.
        RefreshAction(engine, audit, opts, ports, mode)()
        assertEquals(RouterAutoSetup.Options(identity = "MikroTik", wan = "ether1", gateway = "192.168.88.1", ssid = audit.value!!.ssid.orEmpty()), opts.value)
        // The bridge ports are the listed interfaces except ether1, which the options name as WAN.
        assertEquals(setOf("ether2", "ether3", "ether4", "ether5", "wlan1"), ports.value)
        assertNull(mode.value)
    }

    @Test
    fun `the internet test says yes when the uplink answers and no when it is closed`(): Unit = runBlocking {
        val state = mutableStateOf<Boolean?>(null)
        withUplink {
            InternetTestAction(engine, state)()
            assertEquals(true, state.value)
        }
        // By now withUplink has closed its socket and joined its thread, so the same check must
        // report no internet.
        InternetTestAction(engine, state)()
        assertEquals(false, state.value)
    }

    @Test
    fun `the full device mode is asked with the blocked features, and a refusal is worded`(): Unit = runBlocking {
        engine.client.call("/system/device-mode/update", mapOf("hotspot" to "no")).getOrThrow()
        // The stub's table is edited directly, under the stub's lock, so no change is pending and
        // the audit reports hotspot as blocked.
        router.table("/system/device-mode").let { synchronized(router) { it[0]["pending"] = "false" } }
        val a = RouterAutoSetup.audit(engine.client)
        assertTrue("hotspot" in a.blockedFeatures)
        val asked = mutableStateOf<String?>(null); val error = mutableStateOf<String?>(null)
        RequestModeAction(engine, a, asked, mutableStateOf(0L), error, mutableStateOf(true))()
        assertEquals("enterprise" to null, asked.value to error.value)
        // The request may reach the router after this read, so it is re-read every 100 ms, up to
        // 50 times, until pending becomes true.
        val dm = untilApplied({ engine.client.listTable("/system/device-mode").getOrThrow().single() }) { it["pending"] == "true" }
        assertEquals("true" to "true", dm["pending"] to dm["hotspot"])
        assertTrue(com.obtelin.ticket.data.routeros.friendlyProvisionError(java.net.SocketTimeoutException()).contains("délai"))
    }

    @Test
    fun `the PC is found on its port by MAC, by ARP, and its side explained`(): Unit = runBlocking {
        val arp = engine.client.listTable("/ip/arp").getOrThrow().single { it["address"] == "127.0.0.1" }
        // The port is found from the IP alone and from the MAC alone; when neither address is
        // known, the result is null.
        assertEquals("ether2", FreshStart.portOf(engine.client, null, "127.0.0.1"))
        assertEquals("ether2", FreshStart.portOf(engine.client, arp["mac-address"], null))
        assertNull(FreshStart.portOf(engine.client, "02:00:00:00:00:99", "10.9.9.9"))
        assertEquals("ether2", engine.pcPort("127.0.0.25"))
        val a = RouterAutoSetup.audit(engine.client)
        // A LAN bridge port with a LAN address means a cable, ether1 means the internet side,
        // wlan1 means the router's Wi-Fi, and no port with an outside address gives UNKNOWN.
        assertEquals(PcSide.LAN_CABLE, PcSideKit.side(a, "ether2", "192.168.88.20"))
        assertEquals(PcSide.INTERNET_SIDE, PcSideKit.side(a, "ether1", null))
        assertEquals(PcSide.ROUTER_WIFI, PcSideKit.side(a, "wlan1", null))
        assertEquals(PcSide.UNKNOWN, PcSideKit.side(a, null, "10.1.1.1"))
    }

    @Test
    fun `business names give portal names and identities, portal names are checked, and the pool follows the gateway`() {
        // The slug folds accents, lowers the letters and turns spaces into hyphens; the identity
        // keeps the case and drops the "!".
        assertEquals("cafe-du-port", BusinessKit.slug("Café du Port"))
        assertEquals(listOf("port.wifi", "cafe-du-port.wifi", "wifi.port", "connexion.port", "port.zone"), BusinessKit.domains("Café du Port"))
        assertEquals("Cafe-du-Port", BusinessKit.identity("Cafe du Port!"))
        // A dotted lowercase name passes, while an IP address, a single label, a leading hyphen
        // and, below, upper-case letters fail.
        assertTrue(RouterAutoSetup.validPortalDomain("wifi.cafe-2") && !RouterAutoSetup.validPortalDomain("10.5.50.1") && !RouterAutoSetup.validPortalDomain("wifi") && !RouterAutoSetup.validPortalDomain("-a.b"))
        assertEquals("10.5.50.10" to "10.5.50.254", RouterAutoSetup.defaultPool("10.5.50.1"))
        assertFalse(RouterAutoSetup.validPortalDomain("Wifi.Zone"))
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun `the business name typed on the Wi-Fi page goes to the portal design`() = runComposeUiTest {
        val s = MainState(CloudAccount(CloudAccount.Prefs("http://127.0.0.1:1")), CoroutineScope(SupervisorJob() + Dispatchers.Default))
        // Joining connectJob waits until the connection finishes before the page is shown.
        runBlocking { s.connect("127.0.0.25", 8728, "admin", ""); s.connectJob.value!!.join() }
        s.page.value = Page.ZONE
        setContent { WizardPages(s) {} }
        // Waits up to 10 s for the options that the page fills from the audit.
        waitUntil(timeoutMillis = 10_000) { s.opts.value != null }
        onNodeWithText("Établissement").performTextReplacement("Café Centre")
        onAllNodes(isToggleable())[1].performClick()
        waitForIdle()
        assertEquals("Café Centre", s.zone.value.portal?.business)
        // The MainState has its own engine, separate from the companion's, and it is disconnected
        // here.
        s.engine.disconnect()
    }
}
