/*
 * Drops every rule equal to the given one, duplicates included, and only filters the list without
 * saving it.
 */
package com.obtelin.setup

/** Returns the rule list without [rule]. */
internal class RuleRemover(private val rule: com.obtelin.ticket.data.filter.SiteFilter.Rule) {
  suspend operator fun invoke(cur: List<com.obtelin.ticket.data.filter.SiteFilter.Rule>): List<com.obtelin.ticket.data.filter.SiteFilter.Rule> =
    cur.filterNot { it == rule }
}
