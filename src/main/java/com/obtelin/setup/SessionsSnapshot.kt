/*
 * Holds one read of live sessions with the router time and two status flags.
 */
package com.obtelin.setup

import java.time.LocalDateTime

data class SessionsSnapshot(
    val sessions: List<LiveSession>, val routerNow: LocalDateTime?,
    val clockOk: Boolean, val guardOk: Boolean,
)
