/*
 * Pings the current target eight times and replaces the ping output with a one-line French summary
 * or failure text.
 */
package com.obtelin.setup

import androidx.compose.runtime.MutableState

/** Pings the target 8 times and writes a summary (or the failure) to the ping output. */
class PingToolAction(
    private val engine: SetupEngine,
    private val target: MutableState<String>,
    private val pingOut: MutableState<String>
) {
    suspend fun run() {
        // A missing min or average shows "-", as does max when timesMs is empty.
        pingOut.value = engine.client.pingStats(target.value, 8)
            .map { "${it.received}/${it.sent} réponses · pertes ${it.lossPercent} % · min/moy/max ${it.minMs ?: "-"}/${it.avgMs ?: "-"}/${it.timesMs.maxOrNull() ?: "-"} ms" }
            .getOrElse { "Échec : ${it.message}" }
    }
}
