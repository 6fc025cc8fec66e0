/*
 * Covers the explorer tab against three RouterStubs that differ in which file services they offer:
 * FTP and SFTP, SFTP only, or the API only. Each test connects its own SetupEngine. localPortal
 * builds a temp folder holding a login page, a stylesheet and a 70,000-byte logo whose bytes are
 * compared after each transfer. Menu actions run against the same mutableStateOf holders a screen
 * would pass, and the test then reads rows, selection and error from them. With FTP off, SFTP
 * carries the files, and with SSH off as well, the API carries text files but refuses binary ones.
 */
package com.obtelin.setup

import androidx.compose.runtime.mutableStateOf
import com.obtelin.stubs.RouterStub
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.File
import java.nio.file.Files
import javax.swing.JFileChooser
import kotlin.jvm.internal.Ref

/** Tab 7 on router stand-ins: FTP and SFTP on (127.0.0.10), SFTP only (.11), the API only (.12). */
class ExplorerTest {
    companion object {
        private val full = RouterStub("127.0.0.10", 8728, mndp = false)
        private val sftpOnly = RouterStub("127.0.0.11", 8728, mndp = false, ftp = false)
        private val apiOnly = RouterStub("127.0.0.12", 8728, mndp = false, ftp = false, sftp = false)

        @JvmStatic @AfterAll
        fun stop() = listOf(full, sftpOnly, apiOnly).forEach { it.close() }
    }

    /**
     * 70,000 computed bytes. They are compared byte for byte after each transfer, and the API path
     * refuses them as binary.
     */
    private val binary = ByteArray(70_000) { (it * 7 + it / 251).toByte() }

    private fun engine(host: String) = SetupEngine().apply { runBlocking { connect(host, "admin", "").getOrThrow() } }

    /**
     * withLogin = false leaves out login.html, which makes uploadPortalFolder refuse the folder.
     */
    private fun localPortal(withLogin: Boolean = true) = Files.createTempDirectory("portail").toFile().apply {
        if (withLogin) File(this, "login.html").writeText("<h1>Bienvenue au café</h1>")
        File(this, "css").mkdirs(); File(this, "css/style.css").writeText("body{}")
        File(this, "logo.png").writeBytes(binary)
    }

    @Test
    fun `menu rows load, toggle both ways, are removed, and a lease becomes static`(): Unit = runBlocking {
        val e = engine("127.0.0.10")
        val menu = mutableStateOf(ExplorerMenu.QUEUES)
        val rows = mutableStateOf<List<Map<String, String>>>(emptyList())
        val selected = mutableStateOf<String?>(null)
        val error = mutableStateOf<String?>(null)
        val loading = mutableStateOf(false)
        e.client.addRow("/queue/simple", mapOf("name" to "q1", "target" to "192.168.88.0/24")).getOrThrow()
        // loadExplorer returns a job, and the join ensures rows is filled before q1() reads it.
        loadExplorer(this, loading, error, selected, e, menu, rows).join()
        fun q1() = rows.value.single { it["name"] == "q1" }
        selected.value = q1()[".id"]
        // q1() is read again for each action because each action reloads rows. Two toggles leave
        // the queue enabled, and a third disables it.
        repeat(2) { coroutineScope { ExplorerToggleRowAction(e, q1(), menu, selected, error, this, loading, rows).run() } }
        assertEquals("false", q1()["disabled"])
        coroutineScope { ExplorerToggleRowAction(e, q1(), menu, selected, error, this, loading, rows).run() }
        assertEquals("true", q1()["disabled"])
        coroutineScope { ExplorerRemoveAction(e, menu, selected, error, this, loading, rows).run() }
        assertTrue(rows.value.none { it["name"] == "q1" })
        // Removing the selected row also clears the selection.
        assertEquals(null, selected.value)

        menu.value = ExplorerMenu.DHCP_LEASES
        val lease = e.client.addRow("/ip/dhcp-server/lease", mapOf("address" to "192.168.88.20", "dynamic" to "yes")).getOrThrow()
        selected.value = lease
        coroutineScope { ExplorerMakeStaticAction(e, selected, error, this, loading, menu, rows).run() }
        assertEquals("false", rows.value.single { it[".id"] == lease }["dynamic"])
        // No lease has this id, so the router's error text ends up in the error state instead of
        // being thrown.
        selected.value = "*FFFF"
        coroutineScope { ExplorerMakeStaticAction(e, selected, error, this, loading, menu, rows).run() }
        assertTrue(error.value.orEmpty().contains("no such item"), error.value)
    }

    @Test
    fun `files by FTP are created, uploaded, previewed, copied to this PC byte for byte and deleted`(): Unit = runBlocking {
        val e = engine("127.0.0.10")
        // The empty parent creates docs at the top of the router's files.
        createRouterDirectory("", e, mutableStateOf("docs"))
        val cwd = mutableStateOf("docs")
        val local = localPortal()
        val chooser = JFileChooser().apply { isMultiSelectionEnabled = true; selectedFiles = arrayOf(File(local, "login.html"), File(local, "logo.png")) }
        assertTrue(uploadSelectedFiles(e, chooser, cwd).startsWith("2 fichier(s) déposé(s) dans /docs (FTP)"))
        val rows = mutableStateOf<List<Map<String, String>>>(emptyList())
        reloadRouterFiles(e, rows)
        assertEquals("${binary.size}", rows.value.single { it["name"] == "docs/logo.png" }["size"])
        openCwdPreview(e, cwd)
        // openCwdPreview copies the current folder into PortalPreview's cache for docs, and the
        // opened page is the uploaded login.html.
        val page = PortalPreview.open(PortalPreview.cacheFor("docs")).toURL().readText()
        assertEquals("<h1>Bienvenue au café</h1>", page)
        copyRouterFile(e, "docs/logo.png")
        // The copy goes to the fichiers folder under exportsDir, with the exact bytes.
        assertArrayEquals(binary, File(PortalFolderKit.exportsDir(), "fichiers/logo.png").readBytes())
        deleteRouterFolderPath(e, "docs")
        reloadRouterFilesAfterAction(e, rows)
        assertTrue(rows.value.none { it["name"].orEmpty().startsWith("docs") })
        // The folder is also gone from the stub's flash directory, not just from the listing.
        assertFalse(File(full.flash, "docs").exists())
    }

    @Test
    fun `with FTP off, files go by SFTP byte for byte`(): Unit = runBlocking {
        val e = engine("127.0.0.11")
        val f = File(localPortal(), "logo.png")
        // The SFTP upload and the read back through withFiles both keep the exact bytes.
        assertTrue(uploadFiles(e, listOf(f), "img").contains("(SFTP)"))
        assertArrayEquals(binary, File(sftpOnly.flash, "img/logo.png").readBytes())
        assertArrayEquals(binary, e.withFiles { it.get("img/logo.png") })
    }

    @Test
    fun `with SSH off too, the API carries text and a binary fails with its reason`(): Unit = runBlocking {
        val e = engine("127.0.0.12")
        val local = localPortal()
        val msg = uploadFiles(e, listOf(File(local, "login.html"), File(local, "logo.png")), "pages")
        // Only the text file is sent. The message counts 1 file and gives the reason the logo was
        // not sent.
        assertTrue(msg.startsWith("1 fichier(s)") && msg.contains("API (texte seul)") && msg.contains("logo.png : binaire, non envoyé par l'API"), msg)
        assertEquals("<h1>Bienvenue au café</h1>", File(apiOnly.flash, "pages/login.html").readText())
        assertFalse(File(apiOnly.flash, "pages/logo.png").exists())
        assertEquals("<h1>Bienvenue au café</h1>", e.withFiles { it.get("pages/login.html") }.decodeToString())
    }

    @Test
    fun `SFTP is tried again once before the API, and a failure switches every later transfer`(): Unit = runBlocking {
        val e = engine("127.0.0.12")
        val cfg = e.config!!
        val broken = Ref.BooleanRef()
        val errors = mutableListOf<String>()
        // A free port is found by binding a socket and closing it. The router starts on that port
        // only after 500 ms, so the first SFTP attempt finds nothing there and the retry does.
        val port = java.net.ServerSocket(0).use { it.localPort }
        val late = async { delay(500); RouterStub("127.0.0.13", 0, mndp = false, ftp = false, sshPort = port) }
        val t = SftpFallbackTransport(broken, errors, "127.0.0.13", port, cfg, "retry-test", e)
        t.put("retry.txt", "deuxième essai".toByteArray())
        late.await().use { stub ->
            assertFalse(broken.element)
            assertEquals("deuxième essai", File(stub.flash, "retry.txt").readText())
        }
        // Nothing listens on port 1, so this SFTP attempt fails. The shared flag is set, one error
        // starting with SFTP is logged, and the file still arrives through the API.
        val shared = SftpFallbackTransport(broken, errors, "127.0.0.12", 1, cfg, "off", e)
        shared.put("a.txt", "a".toByteArray())
        assertTrue(broken.element && errors.single().startsWith("SFTP"), errors.toString())
        // A new transport that shares the set flag names itself as the API from the start.
        assertEquals("API (texte seul)", SftpFallbackTransport(broken, errors, "127.0.0.12", 1, cfg, "off", e).name)
        assertEquals("a", File(apiOnly.flash, "a.txt").readText())
    }

    @Test
    fun `a portal folder is sent with progress and activated, listed, exported with its zip, copied as default and previewed, and one without login page is refused`(): Unit = runBlocking {
        val e = engine("127.0.0.10")
        e.client.addRow("/ip/hotspot/profile", mapOf("name" to "hsprof1", "html-directory" to "hotspot")).getOrThrow()
        e.client.addRow("/ip/hotspot", mapOf("name" to "hotspot1", "interface" to "bridge", "profile" to "hsprof1")).getOrThrow()
        val settings = mutableStateOf(PortalSettings(remoteDir = "cafe"))
        val progress = mutableStateOf("")
        val sent = uploadRouterFolderExport(e, localPortal(), settings, progress)
        // Three files go by FTP, and the folder is made the active portal because a hotspot
        // profile exists.
        assertTrue(sent.startsWith("3 fichier(s)") && sent.contains("par FTP") && sent.contains("« cafe » est le portail actif"), sent)
        // Progress ends as done/total followed by the last file's name.
        assertEquals("3/3 · logo.png", progress.value)
        val rows = mutableStateOf<List<Map<String, String>>>(emptyList())
        reloadRouterFiles(e, rows)
        val active = e.client.listTable("/ip/hotspot/profile").getOrThrow().mapNotNull { it["html-directory"] }.toSet()
        // Groups the file rows into folders and marks a folder active when a hotspot profile's
        // html-directory names it.
        val cafe = PortalFolderKit.folders(rows.value, active).single { it.path == "cafe" }
        assertTrue(cafe.active && cafe.hasLogin && cafe.files == 3)

        // The exported path is taken from the message by stripping its fixed prefix and suffix.
        val exported = File(exportRouterFolderToExplorer(e, cafe).removePrefix("copié dans ").removeSuffix(" (+ .zip)"))
        assertArrayEquals(binary, File(exported, "logo.png").readBytes())
        assertTrue(File(exported.parentFile, "cafe.zip").length() > 0)
        copyRouterFolderToPc(e, cafe, settings)
        // Copying to this PC saves settings that point at cafe and at a local folder holding its
        // files.
        assertEquals("cafe", PortalSettings.load().remoteDir)
        assertTrue(File(PortalSettings.load().localFolder, "css/style.css").isFile)
        openRouterFolderPreview(e, cafe)
        assertTrue(File(PortalPreview.cacheFor("cafe"), "login.html").isFile)
        activateRouterFolder(e, cafe.copy(path = "hotspot"))
        // Activation writes the folder path into the hotspot profile's html-directory.
        assertEquals("hotspot", e.client.listTable("/ip/hotspot/profile").getOrThrow().single { it["name"] == "hsprof1" }["html-directory"])

        // A folder without login.html is refused before anything is sent.
        val refused = assertThrows<IllegalStateException> { e.uploadPortalFolder(localPortal(withLogin = false), "vide", true) }
        assertTrue(refused.message.orEmpty().contains("login.html manquant"))
    }
}
