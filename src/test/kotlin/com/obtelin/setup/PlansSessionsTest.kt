package com.obtelin.setup

import com.obtelin.stubs.RouterStub
import com.obtelin.ticket.data.routeros.EXPIRY_GUARD
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.time.LocalDateTime

/** Tabs 11 and 12 on a router stand-in (127.0.0.17). */
class PlansSessionsTest {
    companion object {
        /**
         * Declared before engine because companion initializers run top to bottom, so the stub
         * already accepts connections when engine connects.
         */
        private val router = RouterStub("127.0.0.17", 8728, mndp = false)
        /**
         * getOrThrow turns a failed connect into an exception during class initialisation, so the
         * tests fail instead of running on an unconnected engine.
         */
        private val engine = SetupEngine().apply { runBlocking { connect("127.0.0.17", "admin", "").getOrThrow() } }

        /**
         * Runs after both properties exist; each default plan is saved with no previous name
         * (null) in "CDF", and the first test expects these saves to also create the -fup
         * profiles, the expiry guard and the FUP task.
         */
        init { runBlocking { PlanDraft.defaults.forEach { engine.savePlan(it, null, "CDF") } } }

        @JvmStatic @AfterAll
        fun stop() = router.close()
    }

    /**
     * Every login uses the same MAC and IP; it only has to create an active row so that
     * liveSessions sees the user.
     */
    private fun login(user: String, pass: String) = runBlocking {
        engine.client.call("/ip/hotspot/active/login", mapOf("user" to user, "password" to pass, "mac-address" to "AA:BB:CC:00:00:17", "ip" to "10.5.50.17")).getOrThrow()
    }

    @Test
    fun `the default plans are written with their FUP tier, markers read back, expiry guard and FUP task`(): Unit = runBlocking {
        // Indexed by name so each expected profile can be checked by lookup; with duplicate names
        // the last one would win.
        val profiles = engine.hotspotProfiles().associateBy { it.name }
        assertTrue(listOf("1-Heure", "1-Jour", "1-Semaine", "1-Mois", "1-Semaine-fup", "1-Mois-fup").all { it in profiles }, profiles.keys.toString())
        val day = profiles.getValue("1-Jour")
        // Validity and price come back as router strings ("1d", "1000"), and engine true shows the
        // profile carries this engine's marker.
        assertEquals(Triple("1d", "1000", true), Triple(day.validity, day.price, day.engine))
        assertEquals("3M/3M", day.rate)
        val sched = engine.client.listTable("/system/scheduler").getOrThrow().map { it["name"] }
        assertTrue(EXPIRY_GUARD in sched && FUP_TASK in sched, sched.toString())
        val plans = engine.routerPlans()
        // The -fup profiles are not listed as separate plans, so only four names come back; they
        // are sorted because the router gives no fixed order.
        assertEquals(listOf("1-Heure", "1-Jour", "1-Mois", "1-Semaine"), plans.map { it.profileName }.sorted())
        // The summary joins the base profile with its -fup tier: 10 Go of data, after which the
        // rate drops to 1M/1M.
        assertEquals("1 sem., 4M/4M, 5000 CDF, 1 appareil, FUP 10 Go → 1M/1M", plans.single { it.profileName == "1-Semaine" }.summary("CDF"))
    }

    @Test
    fun `a plan name is unique, its devices reach the router, a renamed plan keeps a profile still in use, and deleting asks about its tickets`(): Unit = runBlocking {
        engine.savePlan(PlanDraft("Soir", 180, "2M/2M", 300.0, shared = 30), null, "CDF")
        // shared = 30 reaches the profile and is read back as the string "30".
        assertEquals("30", engine.hotspotProfiles().single { it.name == "Soir" }.shared)
        // Saving with a null previous name counts as a new plan, so a second "Soir" is refused.
        assertTrue(assertThrows<IllegalArgumentException> { engine.savePlan(PlanDraft("Soir", 60, "1M/1M", 100.0), null, "CDF") }.message!!.contains("existe déjà"))
        // Two tickets on "Soir" make its profile still in use when the plan is renamed below.
        engine.generateTickets(TicketBatch("Soir", 2))
        // Passing "Soir" as the previous name makes this a rename, and the returned message
        // reports that the old profile is kept.
        val renamed = engine.savePlan(PlanDraft("Nuit", 180, "2M/2M", 300.0), "Soir", "CDF")
        assertTrue(renamed.contains("ancien profil « Soir » gardé"), renamed)
        assertTrue(engine.hotspotProfiles().any { it.name == "Soir" } && engine.routerPlans().any { it.profileName == "Nuit" })
        // With false, deletePlan refuses a plan that tickets still use and names how many there
        // are.
        assertEquals("2 ticket(s) utilisent ce forfait", assertThrows<IllegalArgumentException> { engine.deletePlan("Soir", false) }.message)
        assertEquals("forfait supprimé avec 2 ticket(s)", engine.deletePlan("Soir", true))
        // "Nuit" has no tickets, so false is enough and the message gives no count.
        assertEquals("forfait supprimé", engine.deletePlan("Nuit", false))
        assertTrue(engine.hotspotProfiles().none { it.name == "Soir" || it.name == "Nuit" })
    }

    @Test
    fun `an account gets its own profile for its own speed, is listed, reset, slowed keeping its devices, and loses the profile with it`(): Unit = runBlocking {
        // A rate of its own gives the account a dedicated profile; dataMb 100 becomes 100 ×
        // 1048576 = 104857600 bytes in limitBytes.
        assertTrue(engine.saveAccount(AccountDraft("lea", "pw", "1-Jour", rate = "4M/4M", dataMb = 100, shared = 3), null).startsWith("compte « lea » créé"))
        var lea = engine.accounts().single { it.name == "lea" }
        assertEquals(Triple("acc-lea", "1-Jour", "4M/4M"), Triple(lea.profile, lea.plan, lea.rate))
        assertEquals(100L * 1048576, lea.limitBytes)
        engine.resetAccount(lea)
        engine.setAccountSpeed(lea, "1M/1M")
        // lea is a snapshot, so it is read again to see the reset and the new speed.
        lea = engine.accounts().single { it.name == "lea" }
        // Slowing changes only the rate; the shared count of 3 set at creation stays.
        assertEquals("1M/1M" to "3", lea.rate to lea.shared)
        // Saving again with no rate and lea as the previous value leaves the account without
        // acc-lea, and that profile is removed from the router.
        engine.saveAccount(AccountDraft("lea", "pw", "1-Jour"), lea)
        assertTrue(engine.hotspotProfiles().none { it.name == "acc-lea" })
        engine.deleteAccount(engine.accounts().single { it.name == "lea" })
        assertTrue(engine.accounts().none { it.name == "lea" })
    }

    @Test
    fun `account checks refuse a bad name, speed, MAC or a duplicate`(): Unit = runBlocking {
        // "marc" is created first so that the last draft below is a duplicate.
        engine.saveAccount(AccountDraft("marc", "pw", "1-Jour"), null)
        // Each draft breaks one check: the name "x", the rate "vite", the MAC "AA:BB", and the
        // existing name "marc".
        listOf(AccountDraft("x", "pw", "1-Jour"), AccountDraft("paul", "pw", "1-Jour", rate = "vite"),
            AccountDraft("paul", "pw", "1-Jour", mac = "AA:BB"), AccountDraft("marc", "pw", "1-Jour")).forEach {
            assertThrows<IllegalArgumentException> { engine.saveAccount(it, null) }
        }
        // Rows written directly on the router: the comment starting "vc-" keeps ticket1 out of
        // accounts(), while "up-" still lets "ancien" in.
        engine.client.addRow("/ip/hotspot/user", mapOf("name" to "ticket1", "profile" to "1-Jour", "comment" to "vc-123-12.16.26-")).getOrThrow()
        engine.client.addRow("/ip/hotspot/user", mapOf("name" to "ancien", "profile" to "1-Jour", "comment" to "up-12.16.26-")).getOrThrow()
        val names = engine.accounts().map { it.name }
        assertTrue("marc" in names && "ancien" in names && "ticket1" !in names, names.toString())
    }

    @Test
    fun `sessions show their limit and time left, a dated one can be extended, and the clock and guard are checked`(): Unit = runBlocking {
        // The expiry is taken from the router's own clock plus 30 minutes, so the time left does
        // not depend on the host's clock.
        val soon = engine.routerClock().local!!.plusMinutes(30)
        // The expiry is written at the start of the comment in SessionKit.ISO format, ahead of the
        // "vc-1" tag.
        engine.client.addRow("/ip/hotspot/user", mapOf("name" to "dated", "password" to "a", "profile" to "1-Jour", "comment" to "${soon.format(SessionKit.ISO)} vc-1")).getOrThrow()
        engine.client.addRow("/ip/hotspot/user", mapOf("name" to "fresh", "password" to "b", "profile" to "1-Jour", "comment" to "vc-2")).getOrThrow()
        // "timed" and "volume" have no dated comment and rely on the uptime and byte limits
        // instead.
        engine.client.addRow("/ip/hotspot/user", mapOf("name" to "timed", "password" to "c", "profile" to "default", "limit-uptime" to "1h")).getOrThrow()
        engine.client.addRow("/ip/hotspot/user", mapOf("name" to "volume", "password" to "d", "profile" to "default", "limit-bytes-total" to "1048576")).getOrThrow()
        listOf("dated" to "a", "fresh" to "b", "timed" to "c", "volume" to "d").forEach { (u, p) -> login(u, p) }
        val s = engine.liveSessions()
        assertTrue(s.clockOk && s.guardOk)
        val by = s.sessions.associateBy { it.user }
        assertEquals(LimitKind.DATE, by.getValue("dated").kind)
        // 30 minutes is 1800 s; the lower bound of 1700 s allows for time spent between writing
        // the row and fetching.
        assertTrue(by.getValue("dated").leftAtFetch!! in 1700..1800, by.getValue("dated").toString())
        assertTrue(by.getValue("fresh").undated && by.getValue("fresh").leftAtFetch == null)
        // limit-uptime "1h" becomes 3600 s of total time.
        assertEquals(LimitKind.UPTIME to 3600L, by.getValue("timed").kind to by.getValue("timed").totalSec)
        assertEquals(LimitKind.DATA to 1048576L, by.getValue("volume").kind to by.getValue("volume").dataLeft)
        // Extending by 3600 s moves the dated expiry forward by exactly one hour from soon.
        engine.extendSession(by.getValue("dated"), 3600)
        assertEquals(soon.plusHours(1), engine.liveSessions().sessions.single { it.user == "dated" }.expiresAt)
    }

    @Test
    fun `plan, validity and session rules`() {
        // "1:30:00" gives 90, so validity is counted in minutes; "45s" gives null.
        assertEquals(90L, PlanKit.parseValidity("1:30:00"))
        assertNull(PlanKit.parseValidity("45s"))
        // Values found on the profile win over the draft: "1d" becomes 1440 minutes, "900" becomes
        // 900.0, "2" becomes 2 and "pause" becomes PAUSED, while lock = true comes only from the
        // draft.
        val merged = PlanKit.fromProfile(HsProfile("1-Jour", "3M/3M", "2", "1d", "900", true, "pause"), PlanDraft("1-Jour", 60, "1M", 1.0, lock = true))
        assertEquals(listOf(1440L, 900.0, 2, PlanKind.PAUSED, true), listOf(merged.minutes, merged.price, merged.shared, merged.kind, merged.lock))
        // Builds a user on profile p in state st named "u" + p + st, for example "uJourRUNNING",
        // which matches the active row below.
        val u = { p: String, st: UserState -> HsUser("", "u$p$st", "", p, "", "", 10, false, st, null) }
        // The "Jour-fup" user counts toward plan "Jour", and the "Autre" user matches no draft and
        // appears in no count checked here.
        val stats = planStats(listOf(PlanDraft("Jour", 1440, "", 500.0)),
            listOf(u("Jour", UserState.NEW), u("Jour", UserState.RUNNING), u("Jour-fup", UserState.EXPIRED), u("Autre", UserState.NEW)),
            listOf(HsActive("*1", "uJourRUNNING", "", "", "")))
        val j = stats.getValue("Jour")
        // used = 2 covers the running and the expired user, and revenue 1000.0 is 2 × 500.
        assertEquals(listOf(1, 1, 1, 2, 1000.0), listOf(j.new, j.running, j.expired, j.used, j.revenue))
        val live = LiveSession("*1", "u", "", "", "", 0, "", null, "p", "", LimitKind.UPTIME, null, 1200, 600, 0, null, false, 0)
        // 600 s were left at fetch; 60 000 ms later 540 s remain, and 540 / 1200 = 0.45.
        assertEquals(540L to 0.45f, live.left(60_000) to live.fraction(60_000))
        // 1h2m3s is 3600 + 120 + 3 = 3723 s.
        assertEquals(3723L, SessionKit.seconds("1h2m3s"))
        // Only the leading timestamp is replaced; the " vc-1" tail stays.
        assertEquals("2026-12-16 20:00:00 vc-1", SessionKit.withExpiry("2026-12-16 19:00:00 vc-1", LocalDateTime.of(2026, 12, 16, 20, 0)))
        // 90001 s is one day (86400 s) plus 3601 s, shown as 01:00:01.
        assertEquals("1 j 01:00:01", SessionKit.countdown(90001))
        assertEquals(listOf(0, 1, 2, 5), listOf(-5L, 599L, 3000L, 90000L).map { SessionKit.bucket(it) })
    }
}
