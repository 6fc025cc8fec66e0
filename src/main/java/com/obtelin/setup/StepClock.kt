/*
 * Records a start and end time for each step from repeated status snapshots, and turns them into
 * elapsed seconds and an overall progress percentage. Call observe after every change to the step
 * list so the time maps match the current statuses. Steps that have not finished are measured
 * against now, so now must be refreshed for their seconds to grow.
 */
package com.obtelin.setup

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.obtelin.ticket.data.setup.RouterAutoSetup

// Horloge par étape : start dès qu'elle n'est plus PENDING, end à DONE/FAILED/SKIPPED.
internal class StepClock {
    val start: SnapshotStateMap<String, Long> = mutableStateMapOf<String, Long>()
    val end: SnapshotStateMap<String, Long> = mutableStateMapOf<String, Long>()
    var now by mutableLongStateOf(System.currentTimeMillis())
    var t0 by mutableLongStateOf(0L)           // début de la première étape
    fun observe(steps: List<RouterAutoSetup.Step>) {
        val n = System.currentTimeMillis()
        // An empty list resets all timing, so the next run starts clean.
        if (steps.isEmpty()) { start.clear(); end.clear(); t0 = 0L; return }
        steps.forEach { s ->
            if (s.status != RouterAutoSetup.StepStatus.PENDING && !start.containsKey(s.id)) start[s.id] = n
            if ((s.status == RouterAutoSetup.StepStatus.DONE || s.status == RouterAutoSetup.StepStatus.FAILED ||
                    s.status == RouterAutoSetup.StepStatus.SKIPPED) && !end.containsKey(s.id)) end[s.id] = n
            // If a step leaves a finished status, its end time is dropped and it counts against
            // now again, while its start time is kept.
            if (s.status != RouterAutoSetup.StepStatus.DONE && s.status != RouterAutoSetup.StepStatus.FAILED &&
                s.status != RouterAutoSetup.StepStatus.SKIPPED) end.remove(s.id)
        }
        // t0 is set once to the earliest start and is reset only by an empty list.
        if (t0 == 0L && start.isNotEmpty()) t0 = start.values.min()
    }
    fun seconds(id: String): Int? {
        val s = start[id] ?: return null
        // Example: start 10000, no end, now 73500 gives 63 seconds, because integer division
        // truncates.
        return (((end[id] ?: now) - s) / 1000).toInt()
    }
    // fraction : la valeur known prime, sinon une courbe asymptotique selon le temps (max 0.9).
    fun fraction(id: String, known: Float?): Float =
        known ?: (1 - kotlin.math.exp(-(seconds(id) ?: 0) / 25.0)).toFloat().coerceAtMost(0.9f)
    // % global, qui tient compte des poids et de la fraction des étapes en cours.
    fun percent(steps: List<RouterAutoSetup.Step>, fractions: Map<String, Float> = emptyMap(),
                weights: Map<String, Int> = emptyMap()): Int {
        if (steps.isEmpty()) return 0
        // A step with no weight counts as 1, and the total is at least 1, so the division never
        // hits zero.
        val total = steps.sumOf { weights[it.id] ?: 1 }.coerceAtLeast(1)
        var acc = 0.0
        steps.forEach { s ->
            val w = (weights[s.id] ?: 1).toDouble()
            acc += when (s.status) {
                RouterAutoSetup.StepStatus.DONE, RouterAutoSetup.StepStatus.FAILED,
                RouterAutoSetup.StepStatus.SKIPPED -> w
                // With no known fraction and 25 s elapsed, the fraction is 1 − e^−1 ≈ 0.63; it is
                // capped at 0.9, so a running step never looks complete.
                RouterAutoSetup.StepStatus.RUNNING -> w * fraction(s.id, fractions[s.id])
                RouterAutoSetup.StepStatus.PENDING -> 0.0
            }
        }
        // Example: three steps of weight 1, one DONE, one RUNNING at 0.5 and one PENDING: acc is
        // 1.5, 150 / 3 gives 50.
        return ((acc * 100) / total).toInt().coerceIn(0, 100)
    }
}
