/*
 * Renders one toggleable chip per tunnel category, reading and rewriting a shared set of selected
 * category ids so that the enclosing row recomposes whenever a selection changes.
 */
package com.obtelin.setup

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.obtelin.ticket.data.boost.SmartTunnel

/** Category filter chips in the [TunnelSection] flow row; each chip toggles its category id in [cats]. */
internal class TunnelCategoryChips(private val cats: MutableState<Set<String>>) {

    @Composable
    operator fun invoke(scope: FlowRowScope) {
        SmartTunnel.CATEGORIES.forEach { c ->
            val on = cats.value.contains(c.id)
            // Keyed on on because the lambda captures it; a stale value would keep adding or keep
            // removing the id.
            val toggle = remember(cats, on, c) { {
                // Example: with {a}, clicking a gives {} and clicking b gives {a, b}.
                cats.value = if (on) cats.value - c.id else cats.value + c.id
            } }
            FilterChip(
                selected = on,
                onClick = toggle,
                label = { TunnelCategoryLabel(c) },
                leadingIcon = null,
                colors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = C.MagentaBright.copy(alpha = 0.25f),
                    selectedLabelColor = C.Text,
                ),
            )
        }
    }
}
