package com.obtelin.setup

import com.obtelin.stubs.RouterStub
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.time.LocalDate
import java.time.LocalDateTime

/** Tab 3 on a router stand-in (127.0.0.15). */
class TicketsTest {
    companion object {
        private val router = RouterStub("127.0.0.15", 8728, mndp = false)
        /**
         * The stub is created first, so it is already listening when connect runs; getOrThrow
         * makes class setup fail if the connection is refused.
         */
        private val engine = SetupEngine().apply { runBlocking { connect("127.0.0.15", "admin", "").getOrThrow() } }

        @JvmStatic @AfterAll
        fun stop() = router.close()
    }

    private fun tickets(n: Int, note: String) = runBlocking { engine.generateTickets(TicketBatch("default", n, TicketMode.PIN, note = note)) }

    @Test
    fun `a batch of PIN tickets is written and listed as new`(): Unit = runBlocking {
        val made = tickets(5, "lot1")
        assertEquals(5, made.size)
        // PIN tickets are single, with a six-character user that never starts with '0'.
        assertTrue(made.all { it.single && it.user.length == 6 && it.user[0] != '0' })
        val mine = engine.hotspotUsers().filter { it.comment.endsWith("lot1") }
        assertEquals(made.map { it.user }.toSet(), mine.map { it.name }.toSet())
        assertEquals(5, UserStateGrouping(mine).eachCount()[UserState.NEW])
        // An unknown profile makes the router stub refuse the write, and the exception carries the
        // router's own text.
        assertEquals("input does not match any value of profile",
            assertThrows<Exception> { engine.generateTickets(TicketBatch("inexistant", 2)) }.message)
    }

    @Test
    fun `printed tickets carry a QR of the login address, and become a PDF and a CSV`(): Unit = runBlocking {
        val made = tickets(3, "print")
        val html = PrintKit.html(made, PrintSettings.load(), "Chez Léa", "CDF", engine.ticketDomain(), engine.hotspotProfiles().associateBy { it.name })
        // Each of the 3 tickets gets one data-qr attribute holding a login URL on the stub's
        // address with the username as query.
        assertEquals(3, Regex("data-qr=\"http://127\\.0\\.0\\.15/login\\?username=").findAll(html).count())
        assertTrue(html.contains("QRious"))
        val pdf = coroutineScope { with(PdfPrintTask(html)) { run() } }
        // A PDF file begins with "%PDF-", so the first five decoded bytes show the output is a
        // PDF.
        assertTrue(pdf != null && pdf.readBytes().decodeToString(0, 5) == "%PDF-", "$pdf")
        // The CSV is semicolon-separated with a French header, and for PIN tickets the password
        // equals the user; the BOM is stripped because readLines leaves it on the first line.
        assertEquals(listOf("utilisateur;mot de passe;forfait") + made.map { "${it.user};${it.user};default" },
            TicketKit.csv(made).readLines().map { it.removePrefix("\uFEFF") })
    }

    @Test
    fun `selected tickets are disabled, enabled and removed, and a session is kicked`(): Unit = runBlocking {
        val (a, b) = tickets(2, "sel")
        val ids = engine.hotspotUsers().filter { it.name == a.user || it.name == b.user }.map { it.id }
        engine.setUsersDisabled(ids, true)
        assertTrue(engine.hotspotUsers().filter { it.id in ids }.all { it.state == UserState.DISABLED })
        // Only the first id is re-enabled, and an unused ticket goes back to NEW.
        engine.setUsersDisabled(ids.take(1), false)
        assertEquals(UserState.NEW, engine.hotspotUsers().single { it.id == ids[0] }.state)
        engine.client.call("/ip/hotspot/active/login", mapOf("user" to a.user, "password" to a.password, "mac-address" to "AA:BB:CC:00:00:15", "ip" to "10.5.50.15")).getOrThrow()
        val session = engine.hotspotActive().single { it.user == a.user }
        engine.kick(session.id).getOrThrow()
        assertTrue(engine.hotspotActive().none { it.user == a.user })
        assertEquals(2, engine.removeUsers(ids))
        assertTrue(engine.hotspotUsers().none { it.id in ids })
    }

    @Test
    fun `blank vouchers are harmonised, and an account is created once`(): Unit = runBlocking {
        engine.client.addRow("/ip/hotspot/user", mapOf("name" to "vide42", "password" to "", "profile" to "default", "comment" to "vc-123-12.16.26-")).getOrThrow()
        // At least one, because rows left by other tests may also be changed; the blank password
        // then becomes the user name.
        assertTrue(engine.harmonizeVouchers() >= 1)
        assertEquals("vide42", engine.hotspotUsers().single { it.name == "vide42" }.password)
        engine.createAccount("lea.k", "secret", "default", "Réf: A1!")
        val lea = engine.hotspotUsers().single { it.name == "lea.k" }
        // "Réf: A1!" ends the comment as "Rf A1": the é, the colon and the exclamation mark are
        // dropped, the space is kept.
        assertTrue(lea.comment.startsWith("up-") && lea.comment.endsWith("-Rf A1"), lea.comment)
        assertEquals("« lea.k » existe déjà", assertThrows<IllegalArgumentException> { engine.createAccount("lea.k", "x", "default", "") }.message)
    }

    @Test
    fun `a clock in 2019 is set from this PC with the zone and NTP, and a right one is only checked`(): Unit = runBlocking {
        engine.client.call("/system/clock/set", mapOf("date" to "2019-01-01", "time" to "10:00:00")).getOrThrow()
        assertEquals(2019, engine.routerClock().local?.year)
        assertTrue(engine.fixClock("Africa/Lubumbashi").contains("corrigée depuis ce PC"))
        val c = engine.routerClock()
        assertEquals("Africa/Lubumbashi", c.timezone)
        assertTrue(kotlin.math.abs(c.driftSeconds!!) <= 5 && c.ntp == "NTP actif", c.toString())
        assertTrue(engine.fixClock("Africa/Lubumbashi").contains("déjà à l'heure"))
    }

    @Test
    fun `sales are added up by day`() {
        SalesLedger.add(SalesLedger.Sale(System.currentTimeMillis(), "Bureau", "1-Jour", 1000.0, "a1")).getOrThrow()
        SalesLedger.add(SalesLedger.Sale(System.currentTimeMillis(), "Bureau", "1-Jour", 500.0, "a2")).getOrThrow()
        val today = LocalDate.now()
        // daily returns one triple per day (label, sale count, total), with today last. The two
        // sales above add up to 1,500, but the ledger keeps earlier sales, hence the ">=".
        val week = SalesLedger.daily(7, today)
        assertEquals(7, week.size)
        assertEquals("Aujourd'hui", week.last().first)
        assertTrue(week.last().second >= 2 && week.last().third >= 1500.0)
    }

    @Test
    fun `ticket rules - codes, comment, state, marker and limits`() {
        val existing = setOf("zz1234")
        // The assertions tie the 4 to the password length and "zz" to the user prefix; the
        // existing "zz1234" must never be produced again.
        val codes = TicketKit.codes(TicketBatch("p", 50, TicketMode.USER, 4, "zz"), existing)
        assertEquals(50, codes.map { it.user }.toSet().size)
        assertTrue(codes.none { it.user in existing } && codes.all { it.user.startsWith("zz") && it.password.length == 4 && !it.single })
        // For 16 December 2026 the comment is "vc-", three digits, "-12.16.26-", then the note
        // with its "!" removed.
        assertTrue(Regex("^vc-\\d{3}-12\\.16\\.26-lobby$").matches(TicketKit.comment(TicketBatch("p", note = "lobby!"), LocalDate.of(2026, 12, 16))))
        assertEquals(UserState.EXPIRED to "fin", TicketKit.state("jpx fin", true))
        assertEquals(UserState.DISABLED to null, TicketKit.state("vc-1", true))
        assertEquals(UserState.RUNNING to "dec/16/2026 10:00:00", TicketKit.state("dec/16/2026 10:00:00 x", false))
        assertEquals(UserState.OTHER to null, TicketKit.state("client", false))
        // From ",pause,500,1d,x," the marker pair comes back as ("1d", "500"), the reverse of
        // their order in the text, and markerMode gives "pause".
        assertEquals("1d" to "500", TicketKit.marker(":put (\",pause,500,1d,x,\")"))
        assertEquals("pause", TicketKit.markerMode(":put (\",pause,500,1d,x,\")"))
        val paused = PlanDraft("1-Heure", 90, "2M/2M", 500.0, kind = PlanKind.PAUSED)
        // 90 minutes reads as "1h30m", and 100 becomes 100 × 1024 × 1024 = 104,857,600 bytes; 0
        // with false gives no limits at all.
        assertEquals(mapOf("limit-uptime" to "1h30m", "limit-bytes-total" to "${100L * 1024 * 1024}"), TicketKit.limits(paused, 100, null, null))
        assertEquals(emptyMap<String, String>(), TicketKit.limits(paused, 0, false, null))
    }

    @Test
    fun `router dates are read in both grammars, garbage gives null`() {
        // Both the month-name form and ISO dates parse, a time without seconds gets 0 seconds, and
        // an unknown month gives null.
        assertEquals(LocalDateTime.of(2026, 9, 12, 6, 2, 11), parseRouterDate("sep/12/2026", "06:02:11"))
        assertEquals(LocalDateTime.of(2026, 7, 12, 6, 2), parseRouterDate("2026-07-12", "06:02"))
        assertNull(parseRouterDate("xyz/12/2026", "06:02:11"))
    }
}
