package com.obtelin.setup

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

/**
 * The router stand-in's uplink (the tests' OBTELIN_ROUTER_UPLINK, 127.0.0.1:18795) answering while [block] runs.
 * The accept thread is awaited after the close: until it leaves accept() the kernel may still take connections.
 */
internal inline fun <T> withUplink(block: () -> T): T {
    val s = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 18795), 50) }
    val t = thread(isDaemon = true) { runCatching { while (true) s.accept().use { c -> c.getInputStream().read() } } }
    try {
        return block()
    } finally {
        s.close(); t.join(5_000)
    }
}

/** A detached request may reach the router after the next connection's query: [read] again until [done], at most 5 s. */
internal suspend fun <T> untilApplied(read: suspend () -> T, done: (T) -> Boolean): T {
    repeat(50) { read().let { if (done(it)) return it }; kotlinx.coroutines.delay(100) }
    return read()
}
