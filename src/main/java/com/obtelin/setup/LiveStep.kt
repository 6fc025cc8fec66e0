/*
 * State of one setup step for live display, starting pending with zero timestamps, unknown
 * fraction and weight one.
 */
package com.obtelin.setup

import com.obtelin.ticket.data.setup.RouterAutoSetup

data class LiveStep(
    val id: String,
    val title: String,
    val status: RouterAutoSetup.StepStatus = RouterAutoSetup.StepStatus.PENDING,
    val detail: String = "",
    val startedAt: Long = 0L,
    val endedAt: Long = 0L,
    val fraction: Float? = null,
    val weight: Int = 1,
)
