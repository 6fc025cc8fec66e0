/*
 * Stores and checks a numeric access code, and tracks user inactivity for the lock screen, using
 * the current user's Java Preferences node as its only persistent state. setPin salts and hashes
 * the code with PBKDF2 and resets the failure counters. verify rederives the hash from the stored
 * salt, then either clears the counters or records the failure and, from the fifth failure on,
 * sets a lockout deadline. The AWT listener refreshes lastActivity on each input event, and
 * idleExpired compares that time against idleMinutes.
 */
package com.obtelin.setup

import java.awt.AWTEvent
import java.awt.Toolkit
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.prefs.Preferences
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/** Verrou d'accès par code (PBKDF2). */
object AppLock {
    /**
     * Each access re-fetches the node, so clear() or setPin() take effect on the next read.
     */
    private val prefs get() = Preferences.userRoot().node("com/obtelin/setup/lock")

    /**
     * The lock counts as enabled only while a hash is stored, so clear() turns it off.
     */
    val enabled get() = prefs.get("hash", "").isNotBlank()

    private const val ITER = 120_000

    fun validPin(pin: String) = pin.matches(Regex("^\\d{4,8}$"))

    /** Code trop évident : répétitions, suites, années et codes courants. */
    fun weakPin(pin: String): Boolean {
        if (pin.toSet().size == 1) return true // répétition 1111
        val d = pin.map { it - '0' }
        // Consecutive digits that each rise by one, for example 1,2,3,4 gives steps of 1,1,1.
        if (d.zipWithNext().all { (a, b) -> b - a == 1 }) return true // 1234
        if (d.zipWithNext().all { (a, b) -> a - b == 1 }) return true // 4321
        // For example "1212" splits into ["12","12"], a set of size 1.
        if (pin.length % 2 == 0 && pin.chunked(2).toSet().size == 1) return true // 1212
        // Any four-digit code read as a year from 1950 to 2035, such as 1987, is rejected.
        if (pin.length == 4 && pin.toInt() in 1950..2035) return true // année
        if (pin in setOf(
                "1004",
                "2580",
                "0852",
                "1122",
                "112233",
                "123123",
                "654321",
                "121212",
                "696969",
                "159753",
                "147258"
            )
        ) return true
        return false
    }

    /** Longueur du code enregistré. */
    val pinLength get() = prefs.getInt("len", 0)

    /** Échecs restants avant blocage. */
    fun triesLeft() = (5 - fails()).coerceAtLeast(0)

    /** Horodatages des derniers échecs. */
    private fun failLog() = (prefs.get("log", "")).split(",").mapNotNull { it.toLongOrNull() }

    @Volatile
    var lastFailures: List<Long> = emptyList()
        private set

    /**
     * The same pin, salt and iteration count always give the same Base64 string, which is what
     * verify compares against the stored hash.
     */
    internal fun derive(pin: String, salt: ByteArray, iter: Int = ITER): String {
        val f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        val k = f.generateSecret(PBEKeySpec(pin.toCharArray(), salt, iter, 256)).encoded
        return Base64.getEncoder().encodeToString(k)
    }

    fun setPin(pin: String) {
        require(validPin(pin)) { "le code doit contenir 4 à 8 chiffres" }
        // A fresh 16-byte random salt on every change means equal codes never share a stored hash.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        prefs.put("salt", Base64.getEncoder().encodeToString(salt))
        prefs.put("hash", derive(pin, salt))
        prefs.putInt("fails", 0)
        prefs.putLong("until", 0)
        prefs.putInt("len", pin.length)
        prefs.remove("log") // réinitialiser les échecs
        runCatching { prefs.flush() }
    }

    // Échecs répétés → verrouillage progressif (30 s × 2^n, plafonné à 15 min)
    fun waitMs(now: Long = System.currentTimeMillis()): Long =
        (prefs.getLong("until", 0) - now).coerceAtLeast(0)

    fun fails() = prefs.getInt("fails", 0)

    fun verify(pin: String, now: Long = System.currentTimeMillis()): Boolean {
        if (!enabled) return true // pas de verrou
        // During a lockout the code is neither checked nor counted as a failure.
        if (waitMs(now) > 0) return false

        // An unreadable salt returns false without counting a failure.
        val salt = runCatching {
            Base64.getDecoder().decode(prefs.get("salt", ""))
        }.getOrNull() ?: return false
        // The comparison time does not depend on where the two encodings first differ.
        val ok = MessageDigest.isEqual(
            derive(pin, salt).toByteArray(), prefs.get("hash", "").toByteArray()
        )
        if (ok) {
            // The failure log is snapshotted into lastFailures before it is wiped, so the previous
            // failures stay readable after a successful unlock.
            lastFailures = failLog(); prefs.remove("log"); prefs.putInt("fails", 0); prefs.putLong("until", 0)
            touch() // bon code : repart sur une inactivité complète
        } else {
            val f = fails() + 1; prefs.putInt("fails", f)
            // Only the 20 most recent failure timestamps are kept.
            prefs.put("log", (failLog() + now).takeLast(20).joinToString(",")) // journal des échecs

            // The shift is capped at 5, so f=5 waits 30 s, f=6 waits 60 s, and f=10 gives 960 000
            // ms, which is capped to 900 000 ms (15 min).
            if (f >= 5) prefs.putLong("until", now + (30_000L shl (f - 5).coerceAtMost(5)).coerceAtMost(900_000))
        }
        runCatching { prefs.flush() }
        return ok
    }

    fun clear() {
        runCatching { prefs.clear(); prefs.flush() }
    }

    // ── Inactivité ──────────────────────────────────────────────────────────
    /** Verrouillage au lancement de l'appli. */
    var lockAtStart: Boolean
        get() = prefs.getBoolean("atStart", true)
        set(v) {
            prefs.putBoolean("atStart", v); runCatching { prefs.flush() }
        }

    /**
     * A value of 0 turns off idle expiry, and 5 means more than 300 000 ms without input.
     */
    var idleMinutes: Int
        get() = prefs.getInt("idle", 5)
        set(v) {
            prefs.putInt("idle", v); runCatching { prefs.flush() }
        }

    @Volatile
    var lastActivity: Long = System.currentTimeMillis()
        private set
    private var tracking = false

    /** Enregistre une interaction. */
    fun touch() {
        lastActivity = System.currentTimeMillis()
    }

    /** S'abonne aux événements clavier et souris ; idempotent. */
    fun installTracker() {
        if (tracking) return
        // The flag is set before registering, so repeated calls add the listener at most once.
        tracking = true
        runCatching {
            Toolkit.getDefaultToolkit().addAWTEventListener(
                { touch() },
                AWTEvent.KEY_EVENT_MASK or AWTEvent.MOUSE_EVENT_MASK or
                    AWTEvent.MOUSE_MOTION_EVENT_MASK or AWTEvent.MOUSE_WHEEL_EVENT_MASK
            )
        }
    }

    /** Inactivité dépassée (seulement si un code est défini). */
    fun idleExpired(now: Long = System.currentTimeMillis()): Boolean =
        enabled && idleMinutes > 0 && (now - lastActivity) > idleMinutes * 60_000L
}
