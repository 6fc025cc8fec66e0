/*
 * Moves router files over SFTP and, once SFTP fails, through the engine's API instead. The failure
 * sets the shared flag, so later transfers here or in any holder of the same Ref skip SFTP, and
 * name and binary follow it.
 */
package com.obtelin.setup

import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.platform.sshGetFile
import com.obtelin.ticket.platform.sshPutBytes
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

/**
 * SFTP en premier (binaire natif), bascule sur l'API si la session SSH échoue.
 *
 * [sftpBroken] et [errors] sont partagés avec l'appelant : une fois la
 * bascule faite, elle reste visible pour les transferts suivants.
 */
internal class SftpFallbackTransport(
    private val sftpBroken: Ref.BooleanRef,
    private val errors: MutableList<String>,
    private val sshHost: String,
    private val port: Int,
    private val cfg: RouterConfig,
    private val alias: String,
    private val engine: SetupEngine,
) : FileTransport {
    /**
     * Computed on each read, so it changes as soon as a failed transfer sets the flag.
     */
    override val name: String get() = if (sftpBroken.element) "API (texte seul)" else "SFTP"
    override val binary: Boolean get() = !sftpBroken.element
    override suspend fun put(path: String, bytes: ByteArray) {
        if (!sftpBroken.element) {
            val r = runCatching { sshPutBytes(sshHost, port, cfg.username, cfg.password, path, bytes, 20000, alias) }
            if (r.isSuccess) return
            // Nouvel essai après une courte pause
            val r2 = runCatching {
                delay(1500)
                sshPutBytes(sshHost, port, cfg.username, cfg.password, path, bytes, 20000, alias)
            }
            if (r2.isSuccess) return
            sftpBroken.element = true
            // Only the retry's error is logged; the first attempt's exception is discarded.
            errors.add("SFTP : ${r2.exceptionOrNull()?.message}")
        }
        // Reached when SFTP was already marked broken or both uploads just failed, so the same
        // bytes go through the API.
        apiPut(engine, path, bytes)
    }
    override suspend fun get(path: String): ByteArray {
        if (!sftpBroken.element) {
            val r = runCatching { sshGetFile(sshHost, port, cfg.username, cfg.password, path, 20000, alias) }
            if (r.isSuccess) return r.getOrThrow()
            // Unlike put, a download gets no retry: one failure switches every later transfer to
            // the API.
            sftpBroken.element = true; errors.add("SFTP : ${r.exceptionOrNull()?.message}")
        }
        return apiGet(engine, errors, path)
    }
}
