package com.obtelin.setup

import com.obtelin.stubs.RouterStub
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.net.URI
import java.nio.file.Files

/** Tab 18 on a router stand-in (127.0.0.14) and the bundled portal. */
class PortalTest {
    companion object {
        private val router = RouterStub("127.0.0.14", 8728, mndp = false).apply {
            // Writes to the stub's tables hold its lock, the same lock the tests take before
            // reading or changing them.
            synchronized(this) {
                table("/ip/hotspot/profile").add(linkedMapOf(".id" to "*A1", "name" to "hsprof"))
                table("/ip/hotspot").add(linkedMapOf(".id" to "*A2", "name" to "hotspot1", "interface" to "bridge", "profile" to "hsprof", "disabled" to "false"))
                table("/ip/hotspot").add(linkedMapOf(".id" to "*A3", "name" to "invites", "interface" to "wlan1", "profile" to "default", "disabled" to "true"))
                // Adds ids *B0 and *B1 for users t0 and t1, so hotspot1 should report two active
                // sessions.
                repeat(2) { table("/ip/hotspot/active").add(linkedMapOf(".id" to "*B$it", "server" to "hotspot1", "user" to "t$it")) }
            }
        }

        @JvmStatic @AfterAll
        fun stop() = router.close()
    }

    /**
     * Parent folders are made before each write, so relative paths that contain folders can be
     * written into the temporary directory.
     */
    private fun bundle(d: PortalDesign = PortalDesign()) = Files.createTempDirectory("bundle").toFile().apply {
        PortalKit.deployable(d).forEach { (rel, text) -> File(this, rel).apply { parentFile.mkdirs() }.writeText(text) }
    }

    @Test
    fun `a design deploys into the hotspot pages folder, escaped, with its marker, and becomes the active folder`(): Unit = runBlocking {
        val e = SetupEngine().apply { connect("127.0.0.14", "admin", "").getOrThrow() }
        // The business name holds <, > and &, which must be escaped in the deployed login page.
        val msg = e.deployPortal(PortalDesign(business = "Chez <Léa> & Co"))
        // Eleven files are the ten pages plus the marker file.
        assertTrue(msg.contains("11/11 fichier(s) déposés dans /hotspot par FTP"), msg)
        val dir = File(router.flash, "hotspot")
        // Paths use invariantSeparatorsPath so the comparison uses "/" on every OS, and set
        // equality rules out both missing and extra files.
        assertEquals(PortalKit.files.toSet() + PortalKit.MARKER, dir.walkTopDown().filter { it.isFile }.map { it.relativeTo(dir).invariantSeparatorsPath }.toSet())
        assertTrue(File(dir, "login.html").readText().contains("<h1>Chez &lt;Léa&gt; &amp; Co</h1>"))
        assertEquals(PortalKit.version, File(dir, PortalKit.MARKER).readText())
        // After deploying, the hotspot profile's html-directory points at the "hotspot" folder.
        assertEquals("hotspot", e.client.listTable("/ip/hotspot/profile").getOrThrow().single { it["name"] == "hsprof" }["html-directory"])
        val servers = liveServers(e)
        // Servers come back in the seeded order; hotspot1 counts its 2 active rows and invites
        // counts 0 and is marked disabled.
        assertEquals(LiveServer("hotspot1", "bridge", "hsprof", "hotspot", 2, false), servers[0])
        assertEquals(LiveServer("invites", "wlan1", "default", "hotspot", 0, true), servers[1])
    }

    @Test
    fun `branding is escaped, a bad colour falls back, and the bundle is ten pages plus the marker`() {
        // A quote becomes &quot;, $ becomes &#36; and < becomes &lt;; "red" is not a hex colour so
        // the fallback #0EA5E9 is used, and " #1A2b3C " is trimmed with its case kept.
        assertEquals("a&quot;b&#36;&lt;|#0EA5E9|#1A2b3C", PortalKit.inject("{{BUSINESS}}|{{PRIMARY}}|{{ACCENT}}",
            PortalDesign(business = "a\"b$<", primary = "red", accent = " #1A2b3C ")))
        val files = PortalKit.deployable(PortalDesign())
        assertEquals(11, files.size)
        // No "{{" remains in any file, so every placeholder was filled.
        assertTrue(files.values.none { "{{" in it })
        val page = PortalKit.preview("login.html", PortalDesign(primary = "#123456"))
        assertTrue(page.contains("<style>") && page.contains("#123456"))
        // The preview carries the inline style with the chosen colour and has no md5.js, no "$("
        // and no shown alert.
        assertFalse(page.contains("md5.js") || page.contains("$(") || page.contains("alert show"))
    }

    @Test
    fun `the bundle passes the audit, an outside host is blocked unless the walled garden covers it`() {
        val dir = bundle()
        // A fresh bundle yields no finding of level 1 or higher.
        assertTrue(PortalAudit.audit(dir, emptySet()).none { it.level >= 1 })
        File(dir, "status.html").appendText("<img src=\"https://img.cdn.example/logo.png\">")
        // An image from an outside host makes the first finding level 2.
        assertEquals(2, PortalAudit.audit(dir, emptySet()).first().level)
        // The wildcard walled-garden entry covers img.cdn.example, so the same page passes.
        assertTrue(PortalAudit.audit(dir, setOf("*.cdn.example")).none { it.level >= 1 })
    }

    @Test
    fun `the simulator lists the pages, follows edits, and fills RouterOS variables by scenario`() {
        val dir = bundle(PortalDesign(business = "Café"))
        // The simulator serves dir over HTTP on the port it reports.
        val sim = PortalPreview.simulate(dir)
        fun get(path: String) = URI("http://127.0.0.1:${sim.port}/$path").toURL().readText()
        // The __sim page lists the pages as options, login.html first.
        assertTrue(get("__sim").contains("<option>login.html</option><option>alogin.html</option>"))
        val v1 = get("__version")
        // The modification time is pushed 5 s ahead so the change is seen even on file systems
        // with coarse timestamps.
        File(dir, "status.html").apply { appendText("<!-- modifié -->"); setLastModified(lastModified() + 5000) }
        assertNotEquals(v1, get("__version"))
        // In the default scenario the login page shows no alert.
        assertFalse(get("login.html").contains("alert show"))
        get("__scenario?s=error")
        // After switching to the "error" scenario the login page shows the refusal message, with
        // no "$(" left unfilled.
        val refused = get("login.html")
        assertTrue(refused.contains("<div class=\"alert show\">Code invalide ou expiré</div>") && !refused.contains("$("), refused)
        get("__scenario?s=normal")
        // Back in the "normal" scenario, status.html is filled with the user "client-42".
        assertTrue(get("status.html").contains("client-42"))
    }
}
