/*
 * Drives AppUpdater against an UpdateStub on port 18790. The check finds version 1.1.0, a download
 * resumes from a .part file and must match the published SHA-256, and an installer with one
 * changed bit fails the signature check.
 */
package com.obtelin.setup

import com.obtelin.stubs.UpdateStub
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

/** The update stand-in answers where the tests' OBTELIN_UPDATE_URL points; the program runs as "dev". */
class UpdateTest {
    companion object {
        private val server = UpdateStub(18790)

        @JvmStatic @AfterAll
        fun stop() = server.close()
    }

    @Test
    fun `the check offers the newer version, and the launcher's download verifies it ready to install`(): Unit = runBlocking {
        File(AppUpdater.dir, "ObteLin-Setup-1.1.0.msi").delete()
        checkUpdate("http://127.0.0.1:1", download = true)
        assertEquals("1.1.0", AppUpdater.available?.version)
        // A release counts as newer than its own release candidate, never the other way round.
        assertFalse(AppUpdater.newer("1.1.0-rc.2", "1.1.0"))
        assertTrue(AppUpdater.newer("1.1.0", "1.1.0-rc.2"))
        assertEquals(UpdatePhase.READY, AppUpdater.phase, AppUpdater.message)
        assertArrayEquals(server.msi, AppUpdater.readyFile()!!.readBytes())
    }

    @Test
    fun `a download resumes from the bytes on disk, and a file whose sha256 differs is refused`(): Unit = runBlocking {
        val info = AppUpdater.check("http://127.0.0.1:1").getOrThrow()!!
        val target = AppUpdater.installerFor(info.version).apply { delete() }
        val part = File(AppUpdater.dir, target.name + ".part")
        // The .part file holds the real first 150,000 bytes, so resuming from it yields the full
        // installer.
        part.writeBytes(server.msi.copyOf(150_000))
        assertArrayEquals(server.msi, AppUpdater.download(info).getOrThrow().readBytes())
        target.delete()
        part.writeBytes(ByteArray(150_000))  // kept by the resume, so the sha256 no longer matches
        val refused = AppUpdater.download(info)
        assertTrue(refused.exceptionOrNull()?.message.orEmpty().contains("refusé"), refused.toString())
        // After the refusal, no finished installer is left at the target path.
        assertFalse(target.exists())
    }

    @Test
    fun `an altered installer fails the signature check`() {
        val f = File.createTempFile("altered", ".msi").apply { deleteOnExit() }
        // Flipping the lowest bit of byte 10 makes signatureOk fail on the reported status and
        // thumbprint; writing back the original bytes makes it pass again.
        f.writeBytes(server.msi.copyOf().also { it[10] = (it[10].toInt() xor 1).toByte() })
        val (status, thumb) = AppUpdater.signature(f)
        assertFalse(AppUpdater.signatureOk(status, thumb))
        f.writeBytes(server.msi)
        assertTrue(AppUpdater.signature(f).let { AppUpdater.signatureOk(it.first, it.second) })
    }
}
