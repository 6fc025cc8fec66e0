package com.obtelin.setup

import androidx.compose.runtime.mutableStateOf
import com.obtelin.stubs.RouterStub
import com.obtelin.ticket.data.filter.SiteFilter
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Tabs 5 and 14 on a router stand-in (127.0.0.18) with a hotspot server. */
class AccessSecurityTest {
    companion object {
        /**
         * One stub serves the whole class at the address used by connect below; stop() closes it
         * after all tests.
         */
        private val router = RouterStub("127.0.0.18", 8728, mndp = false)
        /**
         * Connects as admin with an empty password, adds hotspot1 on bridge, then saves the first
         * three plan drafts in CDF. The later tests read back 1-Jour and 1-Semaine from these
         * plans.
         */
        private val engine = SetupEngine().apply {
            runBlocking {
                connect("127.0.0.18", "admin", "").getOrThrow()
                client.addRow("/ip/hotspot", mapOf("name" to "hotspot1", "interface" to "bridge", "profile" to "default")).getOrThrow()
                PlanDraft.defaults.take(3).forEach { savePlan(it, null, "CDF") }
            }
        }

        @JvmStatic @AfterAll
        fun stop() = router.close()
    }

    /**
     * Reads a router table through the engine's client; getOrThrow fails the test on any error.
     */
    private fun rows(path: String) = runBlocking { engine.client.listTable(path).getOrThrow() }

    @Test
    fun `the FUP task is installed once, removed by an empty list, and a slowed user is reset`(): Unit = runBlocking {
        // Of the saved plans only 1-Semaine yields a rule here. Its cap is 10240 × 1048576 bytes,
        // i.e. 10 GiB, and its slowed profile is 1-Semaine-fup.
        val rules = AccessKit.fupRules(engine.routerPlans())
        assertEquals(listOf(FupRule("1-Semaine", 10240L * 1048576, "1-Semaine-fup")), rules)
        // Installing twice must still leave exactly one scheduler entry named FUP_TASK.
        repeat(2) { engine.installFup(rules) }
        assertEquals(1, rows("/system/scheduler").count { it["name"] == FUP_TASK })
        // A user already on the -fup profile, with traffic and an active login, acts as a slowed
        // client.
        engine.client.addRow("/ip/hotspot/user", mapOf("name" to "gros", "password" to "p", "profile" to "1-Semaine-fup", "bytes-in" to "900")).getOrThrow()
        engine.client.call("/ip/hotspot/active/login", mapOf("user" to "gros", "password" to "p", "mac-address" to "AA:00:00:00:00:18", "ip" to "10.5.50.18")).getOrThrow()
        // resetFup must put back the base profile, zero bytes-in and end the active session, as
        // the next three lines check.
        engine.resetFup(engine.fupUsers().single())
        val gros = rows("/ip/hotspot/user").single { it["name"] == "gros" }
        assertEquals("1-Semaine" to "0", gros["profile"] to gros["bytes-in"])
        assertTrue(rows("/ip/hotspot/active").none { it["user"] == "gros" })
        // An empty rule list removes the scheduler task and reports FUP retiré.
        assertEquals("FUP retiré", engine.installFup(emptyList()))
        assertTrue(rows("/system/scheduler").none { it["name"] == FUP_TASK })
    }

    @Test
    fun `remembered login falls back to the portal cookie when the box refuses the device cookie`(): Unit = runBlocking {
        // 2880 minutes is 2 days, reported as 2 j and stored as lifetime 2d. With macCookie off,
        // only the portal cookie is reported.
        val msg = engine.applyRemember(true, 2880)
        assertTrue(msg.contains("2 j (cookie)") && !msg.contains("appareil"), msg)
        val r = engine.rememberState()
        assertTrue(r.enabled && !r.macCookie && r.lifetime == "2d", r.toString())
        // With macCookie on, the same call reports both cookies. The flag is set back off so later
        // tests see it as it was.
        router.macCookie = true
        assertTrue(engine.applyRemember(true, 2880).contains("cookie + appareil"))
        router.macCookie = false
    }

    @Test
    fun `a binding is replaced by MAC and cuts the device's session, and a port is freed, finishing an interrupted free network without a second masquerade`(): Unit = runBlocking {
        // A logged-in tv user at this MAC lets the test see that adding a binding ends that
        // device's session.
        engine.client.addRow("/ip/hotspot/user", mapOf("name" to "tv", "password" to "t", "profile" to "default")).getOrThrow()
        engine.client.call("/ip/hotspot/active/login", mapOf("user" to "tv", "password" to "t", "mac-address" to "A4:5E:60:12:34:56", "ip" to "10.5.50.30")).getOrThrow()
        // The same device is given twice, first in dashed lowercase and then in colon uppercase
        // form. Only one binding must remain: the second, BYPASSED, with jpc prefixed to its
        // comment.
        engine.addBinding("a4-5e-60-12-34-56", "", BindType.BLOCKED, "télé")
        engine.addBinding("A4:5E:60:12:34:56", "", BindType.BYPASSED, "tele salon")
        val b = engine.bindings().single()
        assertEquals(Triple("A4:5E:60:12:34:56", BindType.BYPASSED, "jpc tele salon"), Triple(b.mac, b.type, b.comment))
        assertTrue(rows("/ip/hotspot/active").none { it["user"] == "tv" })
        // NAT row count taken beforehand, to show that setPortMode adds no second masquerade.
        val nat = rows("/ip/firewall/nat").size
        // A bridge and address added by hand leave a half-built free network. setPortMode must
        // complete it on ether3 without duplicating what exists.
        engine.client.addRow("/interface/bridge", mapOf("name" to FREE_BRIDGE)).getOrThrow() // an earlier run stopped here
        engine.client.addRow("/ip/address", mapOf("address" to "10.6.60.1/24", "interface" to FREE_BRIDGE)).getOrThrow()
        assertTrue(engine.setPortMode("ether3", true).contains("10.6.60.1"))
        assertEquals(PortMode.FREE, engine.ports().single { it.iface == "ether3" }.mode)
        assertEquals(nat, rows("/ip/firewall/nat").size)
        assertTrue(rows("/ip/dhcp-server").any { it["name"] == "dhcp-libre" } && rows("/ip/dhcp-server/network").any { it["gateway"] == "10.6.60.1" })
        assertEquals("10.6.61", AccessKit.freeSubnet(listOf("192.168.88.1/24", "10.6.60.1/24")))
        engine.removeBinding(b.id)
        assertTrue(engine.bindings().isEmpty())
    }

    @Test
    fun `a category is blocked for a plan, replaced for the same target, and everyone switches fasttrack off until cleared`(): Unit = runBlocking {
        // tick counts refreshes requested by the actions: four actions below give 4.
        val tick = mutableStateOf(0)
        ApplyTargetAction(engine, PlanTarget("1-Jour", "forfait 1-Jour"), SiteFilter.Action.BLOCK, "video", "", tick)()
        // A second action on the same plan and category replaces the BLOCK rule with SLOW at 1M/1M
        // instead of adding one.
        ApplyTargetAction(engine, PlanTarget("1-Jour", "forfait 1-Jour"), SiteFilter.Action.SLOW, "video", "1M/1M", tick)()
        val filter = siteFilterTabFilter(engine)
        assertEquals(listOf(SiteFilter.Rule("video", SiteFilter.Action.SLOW, "1M/1M", "jpc-plan-1-Jour")), filter.rules())
        // The rule's scope and the plan profile's address-list share the name jpc-plan-1-Jour.
        assertEquals("jpc-plan-1-Jour", rows("/ip/hotspot/user/profile").single { it["name"] == "1-Jour" }["address-list"])
        fun fasttrack() = rows("/ip/firewall/filter").single { it["action"] == "fasttrack-connection" }["disabled"]
        // A plan-scoped rule leaves fasttrack enabled. An Everyone rule disables it and puts a
        // forward drop rule first in the filter table.
        assertEquals("false", fasttrack())
        ApplyTargetAction(engine, Everyone, SiteFilter.Action.BLOCK, "games", "", tick)()
        assertEquals("true", fasttrack())
        assertEquals("forward" to "drop", rows("/ip/firewall/filter").first().let { it["chain"] to it["action"] })
        // Removing only the rule scoped * and saving the rest re-enables fasttrack while the plan
        // rule stays.
        val rest = RuleRemover(filter.rules().single { it.scope == "*" })(filter.rules())
        filter.save(rest)
        assertEquals("false", fasttrack())
        // RemoveAllRules must clear every saved rule and every jpc-cat- address list entry.
        RemoveAllRules(engine, tick)()
        assertTrue(filter.rules().isEmpty() && rows("/ip/firewall/address-list").none { it["list"].orEmpty().startsWith("jpc-cat-") })
        assertEquals(4, tick.value)
    }

    @Test
    fun `security checks fail on a factory router and pass once fixed`(): Unit = runBlocking {
        // The stub starts out failing at least four checks.
        val before = securityChecks(engine)
        assertTrue(before.count { !it.ok } >= 4, before.toString())
        // Each failing check with a non-blank remedy string is applied once; afterwards every
        // check must pass.
        before.filter { !it.ok && it.fix.isNotBlank() }.forEach { fixSecurity(engine, it.fix) }
        val after = securityChecks(engine)
        assertTrue(after.all { it.ok }, after.filter { !it.ok }.toString())
    }

    @Test
    fun `a WireGuard VPN gives a client configuration with the router's key, an L2TP one its secret, and both are removed`(): Unit = runBlocking {
        val vpn = vpnService(engine)
        val wg = vpn.addWireGuard("portable")
        val key = rows("/interface/wireguard").single()["public-key"]!!
        // The client config must carry the router's public key, read back from the interface, and
        // port 13231.
        assertTrue(wg.config.contains("[Interface]") && wg.config.contains("PublicKey = $key") && wg.config.contains(":13231"), wg.config)
        val l2tp = vpn.addL2tp("bureau")
        assertEquals("bureau", l2tp.user)
        // The L2TP server is set to require IPsec.
        assertEquals("required", rows("/interface/l2tp-server/server").single()["use-ipsec"])
        assertEquals(2, vpn.list().size)
        // removeAllVpn must also remove WireGuard peers, PPP secrets and firewall rules commented
        // ObteLin VPN.
        removeAllVpn(engine)
        assertTrue(vpn.list().isEmpty() && rows("/interface/wireguard/peers").isEmpty() && rows("/ppp/secret").isEmpty())
        assertFalse(rows("/ip/firewall/filter").any { it["comment"].orEmpty().startsWith("ObteLin VPN") })
    }
}
