/*
 * Finished, skipped and failed steps count in full and pending ones not at all; an empty list
 * yields 0.
 */
package com.obtelin.setup

import com.obtelin.ticket.data.setup.RouterAutoSetup.StepStatus

/** Progression globale = moyenne pondérée par le poids de chaque étape ; une étape en cours compte en partie. */
object LiveProgress {
    fun percent(steps: List<LiveStep>): Int {
        val total = steps.sumOf { it.weight }.coerceAtLeast(1)
        val done = steps.sumOf {
            when (it.status) {
                StepStatus.DONE, StepStatus.SKIPPED, StepStatus.FAILED -> it.weight.toDouble()
                // A running step adds its fraction capped at 0.97, or 0.15 without one; weight 10
                // at 0.5 adds 5.
                StepStatus.RUNNING -> it.weight.toDouble() * (it.fraction?.toDouble()?.coerceIn(0.0, 0.97) ?: 0.15)
                StepStatus.PENDING -> 0.0
            }
        }
        return (done * 100 / total).toInt().coerceIn(0, 100)
    }
}
