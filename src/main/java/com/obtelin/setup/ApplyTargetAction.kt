/*
 * Applies one filter action to the chosen target and returns the tag from the save. An account
 * block goes into that account's own blocked list, and every other case rewrites the site-filter
 * rules under a scope derived from the target. Either way, tickState goes up by one after the
 * save.
 */
package com.obtelin.setup

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.filter.SiteFilter
import com.obtelin.ticket.data.security.routerOps

internal class ApplyTargetAction(
  private val engine: SetupEngine,
  private val target: Target,
  private val action: com.obtelin.ticket.data.filter.SiteFilter.Action,
  private val category: String,
  private val rate: String,
  private val tickState: MutableState<Int>,
) {
  suspend operator fun invoke(): String {
    val ops = routerOps(engine.client)
    val filter = SiteFilter(ops)
    // An account block skips the site filter, and an unknown account name throws before anything
    // is saved.
    if (target is AccountTarget && action == com.obtelin.ticket.data.filter.SiteFilter.Action.BLOCK) {
      val svc = com.obtelin.ticket.data.accounts.AccountService(ops)
      val acc = svc.list().firstOrNull { it.name == target.name } ?: error("compte introuvable")
      val tag = svc.save(acc.spec.copy(blocked = acc.spec.blocked + category), acc)
      tickState.value = tickState.value + 1; return tag
    }
    val scope = when (target) {
      is Everyone -> "*"
      is PlanTarget -> filter.scopeForPlan(target.profile)
      is AccountTarget -> com.obtelin.ticket.data.accounts.AccountService.addressListOf(target.name)
    }
    // Rules with the same category and scope are removed first, so each pair keeps at most one
    // rule.
    val cur = filter.rules().filterNot { it.category == category && it.scope == scope }
    val list = cur + com.obtelin.ticket.data.filter.SiteFilter.Rule(
      category, action, if (action == com.obtelin.ticket.data.filter.SiteFilter.Action.SLOW) rate else "", scope)
    val tag = filter.save(list)
    tickState.value = tickState.value + 1; return tag
  }
}
