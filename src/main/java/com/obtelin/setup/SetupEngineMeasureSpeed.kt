/*
 * Runs a speed test, streaming interim readings to onSpeed, then formats the final download rate,
 * latency and loss.
 */
package com.obtelin.setup

internal suspend fun SetupEngine.measureSpeed(onSpeed: (SpeedResult) -> Unit): String {
        runCatching { ensureLive() } // best-effort
        val r = speedTest { live -> onSpeed(SpeedResult(live, null, null, true)) }
        onSpeed(r)
        // A null download rate throws, but only after onSpeed has already received the final
        // result.
        r.downloadMbps ?: error("Mesure impossible : ${r.reason ?: "cause inconnue"}")
        return buildString {
            append("%.1f Mb/s".format(r.downloadMbps))
            r.latencyMs?.let { append(" · $it ms") }
            r.lossPercent?.takeIf { it > 0 }?.let { append(" · $it % de pertes") }
        }
}
