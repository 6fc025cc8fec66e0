package com.obtelin.setup

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import com.obtelin.stubs.RouterStub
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

/** The shell on a router stand-in (127.0.0.30; a reset on 127.0.0.32); the cloud of the tests is 127.0.0.1:1, so the server host is 127.0.0.1. */
class ShellTest {
    companion object {
        private val router = RouterStub("127.0.0.30", 8728, mndp = false)

        @JvmStatic @AfterAll
        fun stop() = router.close()
    }

    /**
     * The join relies on connect having set connectJob; !! throws if it did not.
     */
    private fun connected(host: String = "127.0.0.30"): MainState = runBlocking {
        // SupervisorJob keeps one failing child coroutine from cancelling the rest of the state's
        // scope.
        MainState(CloudAccount(CloudAccount.Prefs("http://127.0.0.1:1")), CoroutineScope(SupervisorJob() + Dispatchers.Default)).apply {
            connect(host, 8728, "admin", ""); connectJob.value!!.join()
        }
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun `the navigation opens the wizard, then panels through ShellTabContent`() = runComposeUiTest {
        val s = connected()
        // The lambda fills the wizard slot, so its text appears while the wizard is the current
        // view.
        setContent { Shell(s) { androidx.compose.material3.Text("assistant de mise en service") } }
        onNodeWithText("assistant de mise en service").assertExists()
        onNodeWithText("Tickets").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Générer des tickets").fetchSemanticsNodes().isNotEmpty() }
        // Opening Tickets sets tab index 3.
        assertEquals(3, s.tab.value)
        onNodeWithText("Assistant").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Que voulez-vous faire ?").fetchSemanticsNodes().isNotEmpty() }
        s.engine.disconnect()
    }

    @Test
    fun `remote diagnosis sees an old handshake, a closed service and a blocking route, and repairs what it can`(): Unit = runBlocking {
        val s = connected()
        val c = s.engine.client
        // The peer's last handshake of 10m should be reported as a warning on the link to the
        // server.
        c.addRow("/interface/wireguard", mapOf("name" to "jpc-wg")).getOrThrow()
        c.addRow("/interface/wireguard/peers", mapOf("interface" to "jpc-wg", "endpoint-address" to "127.0.0.1", "last-handshake" to "10m")).getOrThrow()
        c.addRow("/ip/route", mapOf("dst-address" to "127.0.0.1/32", "type" to "blackhole")).getOrThrow()
        c.setRow("/ip/service", c.listTable("/ip/service").getOrThrow().single { it["name"] == "api" }[".id"]!!, mapOf("address" to "10.9.9.0/24")).getOrThrow()
        val cloud = com.obtelin.ticket.data.cloud.CloudRouter(id = "101", tunnelIp = "10.66.0.6")
        val d = s.engine.remoteDiagnosis("127.0.0.1", cloud)
        fun state(prefix: String) = d.checks.single { it.title.startsWith(prefix) }.state
        assertEquals(RState.WARN, state("Liaison avec le serveur"))
        assertFalse(d.handshake)
        assertEquals(RState.BAD, state("Chemin vers le serveur"))
        assertEquals(RState.BAD, state("Service api"))
        // The repair plan includes the path, the services and the tunnel.
        assertTrue(RemoteKit.stepsFor(d).containsAll(listOf("path", "services", "tunnel")))
        val done = s.engine.remoteRepair(d, "127.0.0.1")
        // The repair reports removing the route and opening the api service.
        assertTrue(done.contains("retiré") && done.contains("service api ouvert"), done)
        val after = s.engine.remoteDiagnosis("127.0.0.1", cloud)
        // The route is gone and the service is open, so both checks pass afterwards.
        assertEquals(RState.OK, after.checks.single { it.title.startsWith("Chemin vers le serveur") }.state)
        assertEquals(RState.OK, after.checks.single { it.title == "Service api" }.state)
        s.engine.disconnect()
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun `after a reset to factory settings the launcher meets the router at the set address and reopens tab 1`() = runComposeUiTest {
        RouterStub("127.0.0.32", 8728, mndp = false).use {
            // The LAN address differs from the one read after the reset.
            synchronized(it) { it.table("/ip/address")[0]["address"] = "10.9.0.1/24" } // not the factory LAN
            val s = connected("127.0.0.32")
            // The host is cleared so the value checked after the reset can only come from the
            // reset itself.
            s.host.value = ""
            setContent { Shell(s) { androidx.compose.material3.Text("assistant de mise en service") } }
            onNodeWithText("Administration").performScrollTo().performClick()
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Réinitialiser…").fetchSemanticsNodes().isNotEmpty() }
            // The menu entry opens a confirmation whose "Réinitialiser" button starts the reset.
            onNodeWithText("Réinitialiser…").performScrollTo().performClick()
            onNodeWithText("Réinitialiser").performClick()
            // resetAt becomes non-zero once the reset is sent.
            waitUntil(timeoutMillis = 10_000) { s.resetAt.value != 0L }
            assertEquals("127.0.0.32", s.host.value) // OBTELIN_FACTORY_ADDR (pom.xml), never 192.168.88.1
            // Polls every 500 ms until the router answers again.
            runBlocking { s.reconnectAfterReset(every = 500) }
            assertTrue(s.connected.value)
            assertEquals(1 to "192.168.88.1/24", s.tab.value to s.audit.value?.lanAddress)
            // The reset notice is cleared once the router has been found again.
            assertNull(s.resetNotice.value)
            s.engine.disconnect()
        }
    }
}
