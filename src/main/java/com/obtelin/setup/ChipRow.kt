/*
 * A generic row of filter chips that wraps onto several lines: one chip per item, the selected one
 * highlighted, a tap handed to onPick.
 */
package com.obtelin.setup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/** Rangée de puces à choix unique : [label] donne le texte de chaque élément. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun <T> ChipRow(items: List<T>, selected: T, label: (T) -> String, onPick: (T) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        items.forEach { item -> FilterChip(item == selected, { onPick(item) }, { Text(label(item)) }) }
    }
}
