/*
 * Turns one router ping into a yes-or-no internet result; a failed ping counts as zero replies, so
 * the result is false rather than an error.
 */
package com.obtelin.setup

/**
 * Pings a public address from the router; internet counts as reachable when any reply arrives.
 */
class InternetTestAction(private val engine: SetupEngine, private val testWan: androidx.compose.runtime.MutableState<Boolean?>) {
    suspend operator fun invoke() { setInternetTest(testWan, engine.client.ping("8.8.8.8", 3).getOrDefault(0) > 0) }
}
