/*
 * Builds a Recents entry from the audit and the engine fingerprint, stores it, and then refreshes
 * the displayed list.
 */
package com.obtelin.setup

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.setup.RouterAutoSetup

/**
 * Persist this router for the Recents list. The password only persists when the user opted to
 * keep it.
 */
class RememberRouterTask(
    private val host: String,
    private val port: Int,
    private val user: String,
    private val pw: String,
    private val audit: RouterAutoSetup.Audit,
    private val engine: SetupEngine,
    private val keep: Boolean,
    private val recent: MutableState<List<RecentRouters.Entry>>,
) {
    suspend fun run() {
        val password = if (keep) pw else null
        val identity = audit.identity
        // A missing or blank fingerprint model falls back to the audit board; for example, model
        // "" stores audit.board.
        val board = engine.fingerprint?.model?.takeUnless { it.isBlank() } ?: audit.board
        val serial = engine.fingerprint?.serial
        // The serial is stored only when the fingerprint reports hasSerial; otherwise an empty
        // string is saved.
        RecentRouters.remember(
            host = host, port = port, user = user, password = password,
            identity = identity, board = board,
            serial = if (serial != null && engine.fingerprint?.hasSerial == true) serial else "",
        )
        // The list is reread from storage so the state matches what was saved.
        recent.value = RecentRouters.list()
    }
}
