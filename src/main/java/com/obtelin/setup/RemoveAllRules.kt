/*
 * Clears every site-filter rule through the engine's filter, then bumps tickState by one and
 * returns the tag from removeAll.
 */
package com.obtelin.setup

import androidx.compose.runtime.MutableState

internal class RemoveAllRules(
  private val engine: SetupEngine,
  private val tickState: MutableState<Int>,
) {
  suspend operator fun invoke(): String {
    val tag = siteFilterTabFilter(engine).removeAll()
    tickState.value = tickState.value + 1
    return tag
  }
}
