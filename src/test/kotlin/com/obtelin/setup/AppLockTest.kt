/*
 * Exercises the AppLock singleton: PIN setting and checking, a failure count that ends in a timed
 * lockout, weak-PIN detection and the idle relock. AppLock keeps its state between tests, so each
 * test starts from clear(), and the idle test puts idleMinutes back to 5 before it ends.
 */
package com.obtelin.setup

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class AppLockTest {
    @BeforeEach
    fun reset() = AppLock.clear()

    @Test
    fun `a set PIN unlocks, a wrong one counts down to a lockout that blocks even the right code`() {
        assertTrue(AppLock.verify("0000"), "no PIN set: nothing to unlock")
        AppLock.setPin("4826")
        assertTrue(AppLock.enabled)
        assertTrue(AppLock.verify("4826"))

        val now = 1_000_000L
        // Four wrong tries at the same instant leave one try and no wait. The fifth wrong try
        // starts a 30,000 ms wait, counted from now.
        repeat(4) { assertFalse(AppLock.verify("1111", now)) }
        assertEquals(1, AppLock.triesLeft())
        assertEquals(0, AppLock.waitMs(now))
        assertFalse(AppLock.verify("1111", now))
        assertEquals(30_000, AppLock.waitMs(now))
        assertFalse(AppLock.verify("4826", now + 1_000), "locked out: even the right code waits")
        assertEquals(5, AppLock.fails(), "a try during the lockout is not counted")
        // At now + 30,000 the wait is over, so the right code passes and the count goes back to
        // five tries.
        assertTrue(AppLock.verify("4826", now + 30_000))
        assertEquals(5, AppLock.triesLeft())
    }

    @Test
    fun `weak and malformed codes are told apart`() {
        assertFalse(AppLock.validPin("123"))
        assertFalse(AppLock.validPin("12a45"))
        listOf("7777", "3456", "6543", "4545", "1987", "2580").forEach { assertTrue(AppLock.weakPin(it), it) }
        assertFalse(AppLock.weakPin("4826"))
    }

    @Test
    fun `the lock comes back after the idle time, only while a PIN is set`() {
        AppLock.idleMinutes = 5
        AppLock.touch()
        // This is one millisecond past five idle minutes, so it expires. later - 2 is one
        // millisecond short of that, so it does not.
        val later = AppLock.lastActivity + 5 * 60_000L + 1
        assertFalse(AppLock.idleExpired(later), "no PIN set")
        AppLock.setPin("4826")
        assertTrue(AppLock.idleExpired(later))
        assertFalse(AppLock.idleExpired(later - 2))
        AppLock.idleMinutes = 0
        assertFalse(AppLock.idleExpired(later), "0 turns the idle lock off")
        AppLock.idleMinutes = 5
    }
}
