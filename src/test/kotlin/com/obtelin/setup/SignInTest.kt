/*
 * Checks CloudAccount.entitle against an in-process CloudStub: a known account without a plan is
 * refused, a wrong password returns the server's reason, and an unreachable server falls back to a
 * stored lease. entitle returns null when access is granted and a French reason otherwise. Each
 * test first clears the lease and the clock mark, so no result depends on test order.
 */
package com.obtelin.setup

import com.obtelin.stubs.CloudStub
import com.obtelin.ticket.data.cloud.AuthResponse
import com.obtelin.ticket.data.cloud.CloudUser
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import com.obtelin.ticket.platform.desktopDataDir
import java.io.File
import java.net.ServerSocket
import java.util.prefs.Preferences

class SignInTest {
    companion object {
        /**
         * One stub on an ephemeral loopback port serves every test of the class and is stopped
         * after the last one.
         */
        private val cloud = CloudStub()

        @JvmStatic @AfterAll
        fun stop() = cloud.close()
    }

    private val account = CloudAccount(CloudAccount.Prefs(cloud.url))

    @BeforeEach
    fun reset() {
        // Each test starts with no lease and no trusted-clock mark.
        Entitlement.clear()
        Preferences.userRoot().node("com/obtelin/setup").remove("clockMark")
        File(desktopDataDir(), ".clock").delete()
    }

    @Test
    fun `the stand-in signs in but grants no subscription, so access is refused`() {
        val refusal = account.entitle("demo@obtelin.test", "demo1234")
        assertTrue(refusal!!.startsWith("Aucun abonnement actif"), refusal)
        // The e-mail is kept even when access is refused.
        assertEquals("demo@obtelin.test", account.lastEmail)
        assertNull(Entitlement.lease())
    }

    @Test
    fun `a wrong password is refused with the server's reason`() {
        assertEquals("Connexion refusée : mot de passe incorrect", account.entitle("demo@obtelin.test", "nope"))
    }

    @Test
    fun `an unreachable server lets only a valid signed lease through`() {
        // Binding port 0 and closing it at once leaves a local port with no listener, so
        // connections to it fail.
        val closed = ServerSocket(0).use { it.localPort }
        val offline = CloudAccount(CloudAccount.Prefs("http://127.0.0.1:$closed"))
        assertTrue(offline.entitle("demo@obtelin.test", "demo1234")!!.startsWith("Serveur injoignable"))

        // The time is passed in so the last call can be moved 31 days on: 31L × 86,400,000 =
        // 2,678,400,000 ms, beyond Int range, hence the Long.
        val now = System.currentTimeMillis()
        Entitlement.remember(AuthResponse(user = CloudUser("demo@obtelin.test", role = "admin")), now)
        assertNotNull(Entitlement.lease())
        assertNull(offline.entitle("demo@obtelin.test", "demo1234", now))
        // Past the lease's end (30 days without a server date), the offline pass ends too.
        assertTrue(offline.entitle("demo@obtelin.test", "demo1234", now + 31L * 86_400_000)!!.startsWith("Serveur injoignable"))
    }
}
