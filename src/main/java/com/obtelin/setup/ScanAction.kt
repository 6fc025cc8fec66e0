/*
 * Wraps the scan call as a no-argument function object holding its scope, engine and UI states, so
 * each invocation reruns the same scan with them.
 */
package com.obtelin.setup

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ScanAction(
    private val scope: CoroutineScope,
    private val scanning: MutableState<Boolean>,
    private val found: MutableState<List<FoundRouter>>,
    private val engine: SetupEngine,
    private val host: MutableState<String>,
    private val connected: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() = scan(scope, scanning, found, engine, host, connected)
}
