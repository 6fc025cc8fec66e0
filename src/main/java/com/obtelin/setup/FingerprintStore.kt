/*
 * Remembers each fleet router's fingerprint (serial, model, board, MACs, software id, identity,
 * firmware, version) in a user Preferences node, one line per router id.
 */
package com.obtelin.setup

import java.net.URLDecoder
import java.net.URLEncoder
import java.util.prefs.Preferences

/** Empreintes connues des routeurs de la flotte, par identifiant. */
object FingerprintStore {
    private val node by lazy { Preferences.userRoot().node("com/obtelin/setup/fleet/fp") }

    private fun enc(f: RouterFingerprint) =
        listOf(f.serial, f.model, f.board, f.macs.sorted().joinToString(","), f.softwareId, f.identity, f.firmware, f.version)
            .joinToString("|") { URLEncoder.encode(it, Charsets.UTF_8) }

    private fun dec(s: String): RouterFingerprint? = runCatching {
        val f = s.split("|").map { URLDecoder.decode(it, Charsets.UTF_8) }
        RouterFingerprint(f[0], f[1], f[2], f[3].split(",").filter { it.isNotBlank() }.toSet(), f[4], f[5], f[6], f[7])
    }.getOrNull()

    fun get(id: String): RouterFingerprint? = runCatching { node.get(id, null) }.getOrNull()?.let(::dec)

    fun put(id: String, fp: RouterFingerprint) {
        runCatching { node.put(id, enc(fp)); node.flush() }
    }

    fun all(ids: List<String>): Map<String, RouterFingerprint> = ids.mapNotNull { id -> get(id)?.let { id to it } }.toMap()

    /** Autre routeur de [ids] (que [self]) dont l'empreinte est celle de cet appareil. */
    fun ownerOf(fp: RouterFingerprint, ids: List<String>, self: String): String? =
        ids.firstOrNull { it != self && get(it)?.let { known -> RouterIdentityKit.same(known, fp) } == true }

    fun clear() {
        runCatching { node.clear(); node.flush() }
    }
}
