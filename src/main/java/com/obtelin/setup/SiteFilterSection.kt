/*
 * The site-filter block of the access tab: pick who (everyone, a plan, an account), a category and
 * block or slow down (with a rate), then apply; the rules in place are listed below. Accounts and
 * rules are read again after each change.
 */
package com.obtelin.setup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obtelin.ticket.data.accounts.AccountService
import com.obtelin.ticket.data.accounts.NamedAccount
import com.obtelin.ticket.data.filter.SiteFilter
import com.obtelin.ticket.data.security.routerOps
import kotlinx.coroutines.launch

/** Filtrage des sites par catégorie, pour tous, un forfait ou un compte (onglet Accès). */
@Composable
internal fun SiteFilterSection(engine: SetupEngine, plans: List<PlanDraft>) {
    val scope = rememberCoroutineScope()
    val accounts = remember { mutableStateOf<List<NamedAccount>>(emptyList()) }
    val rules = remember { mutableStateOf<List<SiteFilter.Rule>>(emptyList()) }
    val target = remember { mutableStateOf<Target>(Everyone) }
    val category = remember { mutableStateOf(SiteFilter.CATEGORIES.first()) }
    val action = remember { mutableStateOf(SiteFilter.Action.BLOCK) }
    // The rate is read only when the action is SLOW; when blocking, this default is ignored.
    val rate = remember { mutableStateOf("1M/1M") }
    // This counter is the key of the reload effect below, so any change to it reads accounts and
    // rules again. It is also handed to ApplyTargetAction.
    val tick = remember { mutableStateOf(0) }
    val status = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }

    // Each new tick value cancels the previous read and starts a new one. Because the two reads
    // share one runCatching, a failure of the rules read keeps the accounts just read but leaves
    // the old rules in place.
    LaunchedEffect(tick.value) {
        runCatching {
            val ops = routerOps(engine.client)
            accounts.value = AccountService(ops).list()
            rules.value = SiteFilter(ops).rules()
        }.onFailure { status.value = "Échec : ${it.message}" }
    }

    Section("Filtrage des sites") {
        Text("Pour qui ?", color = C.Text2, fontSize = 12.sp)
        ChipRowContent(plans, accounts.value, target)
        Text("Quels sites ?", color = C.Text2, fontSize = 12.sp)
        ChipRow(SiteFilter.CATEGORIES, category.value, { it.label }) { category.value = it }
        // The preview shows the first six domains, plus an ellipsis when there are more: with 9
        // domains, 6 are shown followed by "…".
        Text(category.value.domains.take(6).joinToString(", ") + if (category.value.domains.size > 6) "…" else "", color = C.Muted, fontSize = 11.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            ChipRow(SiteFilter.Action.entries, action.value, { if (it == SiteFilter.Action.BLOCK) "Bloquer" else "Ralentir" }) { action.value = it }
            // Input is trimmed on every edit. The field shows an error while it is blank or
            // rejected by PlanDraft.validRate.
            if (action.value == SiteFilter.Action.SLOW) OutlinedTextField(rate.value, { rate.value = it.trim() },
                label = { Text("Débit (envoi/réception)") }, isError = rate.value.isBlank() || !PlanDraft.validRate(rate.value),
                singleLine = true, modifier = Modifier.width(200.dp))
        }
        // Blocking never needs a rate, while slowing needs a non-blank valid one. Together with
        // busy, this decides whether Appliquer is enabled.
        val rateOk = action.value == SiteFilter.Action.BLOCK || (rate.value.isNotBlank() && PlanDraft.validRate(rate.value))
        Button(enabled = !busy.value && rateOk, onClick = {
            scope.launch {
                busy.value = true; status.value = "…"
                // The trailing () runs the built action. Its returned text becomes the status, and
                // any exception becomes an "Échec" message instead.
                status.value = runCatching {
                    ApplyTargetAction(engine, target.value, action.value, category.value.id, rate.value, tick)()
                }.getOrElse { "Échec : ${it.message}" }
                busy.value = false
            }
        }) { Text("Appliquer") }
        // The colour follows the "Échec" prefix, the same convention used for failures throughout
        // this block.
        if (status.value.isNotBlank()) Text(status.value, color = if (status.value.startsWith("Échec")) C.Error else C.Success)
        if (rules.value.isEmpty()) Text("Aucun site filtré pour l'instant.", color = C.Muted)
        // Rules are listed as last read, so a change shows here only after the reload effect runs
        // again.
        rules.value.forEach { r -> Text("• " + ruleLabel(r), color = C.Text) }
    }
}
