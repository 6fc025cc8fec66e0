/*
 * Persists the last-known fleet, per-router LAN addresses and per-router LAN credentials in three
 * user Preferences nodes, reading with defaults and flushing after each write. Fleet reads are
 * scoped to the account that saved them, while addresses and credentials are keyed by router id
 * only. Credentials are checked in an in-process map before the node, and clear wipes all three
 * nodes, that map and the fingerprints.
 */
package com.obtelin.setup

import java.util.prefs.Preferences

/**
 * The last-known fleet, kept between launches in Preferences.
 */
object FleetStore {
    private val node by lazy { Preferences.userRoot().node("com/obtelin/setup/fleet") }

    /** The fleet; empty unless one was saved under this account. */
    fun cached(account: String): List<FleetRouter> = runCatching {
        // Scoped to the account that saved it.
        if (node.get("account", "") != account) return emptyList()
        // Entries are newline-separated FleetKit encodings; blank lines are skipped, and an entry
        // that fails to decode is dropped instead of failing the whole list.
        node.get("items", "")
            .split("\n")
            .filter { it.isNotBlank() }
            .mapNotNull { FleetKit.decode(it) }
    }.getOrDefault(emptyList())

    /**
     * Epoch milliseconds of the last save, or 0 when nothing was saved or the read throws.
     */
    fun cachedAt(): Long = runCatching { node.getLong("at", 0L) }.getOrDefault(0L)

    /**
     * Writes account, items and timestamp, then flushes; any exception comes back as a failed
     * Result instead of being thrown.
     */
    fun save(account: String, list: List<FleetRouter>): Result<Unit> = runCatching {
        node.put("account", account)
        node.put("items", list.joinToString("\n", transform = FleetKit::encode))
        node.putLong("at", System.currentTimeMillis())
        node.flush()
    }

    // ── LAN addresses ──────────────────────────────────────────────────────
    // A separate node from the fleet record above, keyed by router id alone, so
    // saving a fleet under another account leaves these untouched.

    /** The remembered LAN address for a router, or `""`. */
    fun lanHost(id: String): String = runCatching { lan.get(id, "") }.getOrDefault("")

    fun rememberLan(id: String, host: String): Result<Unit> = runCatching {
        lan.put(id, host)
        lan.flush()
    }

    fun forgetLan(id: String): Result<Unit> = runCatching {
        lan.remove(id)
        lan.flush()
    }

    private val lan by lazy { Preferences.userRoot().node("com/obtelin/setup/fleet/lan") }

    // ── Per-router LAN credentials ──────────────────────────────────────────
    // Stored per router id as "user|secret": the user name in the clear, the
    // password protected with DPAPI. Also cached in process.
    private val creds by lazy { Preferences.userRoot().node("com/obtelin/setup/fleet/creds") }
    private val memo = HashMap<String, Pair<String, String>>()

    /**
     * For "admin|" the user is admin and the password is empty, with no Dpapi call; a value
     * without '|' becomes the user name with an empty password.
     */
    fun credentials(id: String): Pair<String, String>? {
        memo[id]?.let { return it }
        val raw = runCatching { creds.get(id, "") }.getOrDefault("")
        if (raw.isBlank()) return null
        val user = raw.substringBefore('|')
        val secret = raw.substringAfter('|', "")
        // A saved secret that can no longer be unprotected reports absence.
        val pass = if (secret.isBlank()) "" else Dpapi.unprotect(secret) ?: return null
        return (user to pass).also { memo[id] = it }
    }

    fun saveCredentials(id: String, user: String, pass: String) {
        // The map is updated before protection, so this process keeps the new pair even when
        // nothing is written.
        memo[id] = user to pass
        // If protection fails, the stored entry is left as it was.
        val secret = if (pass.isEmpty()) "" else Dpapi.protect(pass) ?: return
        runCatching {
            creds.put(id, "$user|$secret")
            creds.flush()
        }
    }

    fun forgetCredentials(id: String) {
        memo.remove(id)
        runCatching {
            creds.remove(id)
            creds.flush()
        }
    }

    /** Sign-out: drops the fleet, addresses, credentials and stored fingerprints. */
    fun clear() = runCatching {
        node.clear()
        creds.clear()
        lan.clear()
        memo.clear()
        FingerprintStore.clear()
    }
}
