/*
 * Turns the plans and accounts into one chip row of targets, Everyone first, then one target per
 * plan and per account, and writes the tapped chip straight into the caller's state. Picking
 * Everyone also shows a small note that fasttrack is set aside.
 */
package com.obtelin.setup

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.sp
import com.obtelin.ticket.data.accounts.NamedAccount

/** Inner chip row for target selection. */
@Composable
internal fun ChipRowContent(
    plans: List<PlanDraft>,
    accounts: List<NamedAccount>,
    targetState: androidx.compose.runtime.MutableState<Target>,
) {
    var target by targetState
    val targets = buildList<Target> {
        add(Everyone)
        // Each plan target is keyed by the profile name, while its label adds the plan's name.
        plans.forEach { add(PlanTarget(it.profileName, "forfait ${it.name}")) }
        accounts.forEach { add(AccountTarget(it.name)) }
    }
    ChipRow(targets, target, { t ->
        when (t) { is Everyone -> "🌍 Tout le monde"; is PlanTarget -> "🎫 ${t.label}"; is AccountTarget -> "👤 ${t.name}" }
    }) { target = it }

    if (target == Everyone) {
        Text(
            "Pour tout le monde, l'accélération matérielle « fasttrack » est mise de côté afin que chaque connexion puisse être contrôlée (un peu plus de travail pour le processeur du routeur).",
            color = C.Muted, fontSize = 11.sp,
        )
    }
}
