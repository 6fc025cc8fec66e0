package com.obtelin.setup

import java.time.LocalDateTime

/** The router's own clock. */
data class RouterClock(
    val raw: String,
    val local: LocalDateTime?,
    val timezone: String,
    val ntp: String,
    val driftSeconds: Long?,
)
