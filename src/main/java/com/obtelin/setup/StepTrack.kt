/*
 * Keeps the ordered step list for a setup run and sends the whole list through onChange after
 * every status change. run wraps one suspend block: it marks the step RUNNING, then DONE with the
 * returned text, or FAILED with friendlyProvisionError's text. A failed critical step also throws
 * StopSteps.
 */
package com.obtelin.setup

import com.obtelin.ticket.data.routeros.friendlyProvisionError
import com.obtelin.ticket.data.setup.RouterAutoSetup
import java.util.concurrent.CancellationException

// Montre l'état de chaque étape UNE PAR UNE à l'UI (onChange). Échec → étape FAILED ; si critical,
// lève StopSteps.
internal class StepTrack(items: List<Pair<String, String>>, private val onChange: (List<RouterAutoSetup.Step>) -> Unit) {
    var steps: List<RouterAutoSetup.Step> = items.map { RouterAutoSetup.Step(it.first, it.second) }; private set
    private fun set(id: String, st: RouterAutoSetup.StepStatus, detail: String) {
        // Builds a new list on each change; an unknown id leaves the steps unchanged but still
        // calls onChange.
        steps = steps.map { if (it.id == id) it.copy(status = st, detail = detail) else it }; onChange(steps)
    }
    // Exécute une étape. critical=true → échec = lève StopSteps.
    suspend fun run(id: String, critical: Boolean = false, block: suspend () -> String): Boolean {
        set(id, RouterAutoSetup.StepStatus.RUNNING, "")
        val r = runCatching { block() }
        // This return exits run itself, because the lambda is inlined.
        r.onSuccess { set(id, RouterAutoSetup.StepStatus.DONE, it); return true }
        r.onFailure {
            // Cancellation is rethrown before FAILED is set, so the step stays RUNNING.
            if (it is CancellationException) throw it            // ne pas traiter l'annulation comme un échec
            set(id, RouterAutoSetup.StepStatus.FAILED, friendlyProvisionError(it))
            // StopSteps carries the raw exception message, not the friendly text.
            if (critical) throw StopSteps(it.message ?: "")
        }
        return false
    }
    fun skip(id: String, why: String) = set(id, RouterAutoSetup.StepStatus.SKIPPED, why)
    fun note(id: String, detail: String) = set(id, RouterAutoSetup.StepStatus.RUNNING, detail) // sub-step detail
    fun skipRest(why: String) {
        // Only PENDING steps are skipped, and each skip calls onChange separately.
        steps.filter { it.status == RouterAutoSetup.StepStatus.PENDING }.forEach { skip(it.id, why) }
    }
}
