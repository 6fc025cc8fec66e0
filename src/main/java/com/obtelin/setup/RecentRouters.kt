/*
 * Keeps a short, newest-first list of router logins in the user preferences node, stored as one
 * string under "items". Each entry's fields are URL-encoded and joined with "|", and entries are
 * joined with ";", so separators inside values cannot split a record. Every change reads the whole
 * list through list(), edits it, and writes it back with save().
 */
package com.obtelin.setup

import java.net.URLDecoder
import java.net.URLEncoder
import java.util.prefs.Preferences
import kotlin.text.Charsets

object RecentRouters {
    private const val MAX = 8
    private const val SEP = ";"
    private val node: Preferences by lazy { Preferences.userRoot().node("com/obtelin/setup/recent") }

    data class Entry(val host: String, val port: Int, val user: String, val identity: String,
                     val board: String, val lastUsed: Long, val secret: String = "",
                     val serial: String = "") {
        val hasPassword: Boolean get() = secret.isNotBlank()

        /** Deux modems sont « le même » appareil si host:port est identique ET (si les deux
         *  ont un S/N) le S/N est identique. Un ancien appareil sans S/N enregistré n'est comparé que par host:port. */
        fun sameAs(o: Entry): Boolean =
            host == o.host && port == o.port &&
                (serial.isBlank() || o.serial.isBlank() ||
                    serial.equals(o.serial, ignoreCase = true))
    }

    /**
     * Field order is the format that decode reads by index; secret and serial come last so shorter
     * lines still decode, with those fields left empty.
     */
    internal fun encode(e: Entry): String =
        listOf(e.host, e.port.toString(), e.user, e.identity, e.board, e.lastUsed.toString(), e.secret, e.serial)
            .joinToString("|") { URLEncoder.encode(it, Charsets.UTF_8) }

    /**
     * Any malformed line, such as one with too few fields or a non-numeric port, yields null, and
     * list() drops it.
     */
    internal fun decode(line: String): Entry? = runCatching {
        val f = line.split("|").map { URLDecoder.decode(it, Charsets.UTF_8) }
        Entry(host = f[0], port = f[1].toInt(), user = f[2], identity = f[3],
            board = f[4], lastUsed = f[5].toLong(),
            secret = f.getOrElse(6) { "" }, serial = f.getOrElse(7) { "" })
    }.getOrNull()

    /** Liste des routeurs enregistrés, triée par lastUsed décroissant. */
    fun list(): List<Entry> = runCatching {
        // An absent key gives an empty string and so no entries; any read failure also gives an
        // empty list.
        node.get("items", "").split(SEP).filter { it.isNotBlank() }
            .mapNotNull { decode(it) }.sortedByDescending { it.lastUsed }
    }.getOrElse { emptyList() }

    private fun save(items: List<Entry>): Result<Unit> = runCatching {
        // Flushing writes the change to the store at once, and any failure comes back inside the
        // Result.
        node.put("items", items.joinToString(SEP) { encode(it) }); node.flush()
    }

    /** Ajoute/remonte en tête (plafond [MAX]), retire le doublon [sameAs] (même host:port et
     *  même S/N quand les deux ont un S/N), avec le S/N du modem. Mot de passe protégé par
     *  DPAPI. */
    fun remember(host: String, port: Int, user: String, password: String?,
                 identity: String, board: String, serial: String = "") {
        // A null password stores an empty secret, so hasPassword is false for that entry.
        val secret = password?.let { Dpapi.protect(it) }.orEmpty()
        save(merge(list(), Entry(host, port, user, identity, board,
            System.currentTimeMillis(), secret, serial)))
    }

    /**
     * With 8 stored entries and no match, the result is the new entry plus the 7 newest old ones,
     * since list() is sorted newest first.
     */
    internal fun merge(list: List<Entry>, e: Entry): List<Entry> =
        (listOf(e) + list.filterNot { it.sameAs(e) }).take(MAX)

    fun password(e: Entry): String? =
        e.secret.takeIf { it.isNotBlank() }?.let { Dpapi.unprotect(it) }

    /** Met à jour le mot de passe des entrées qui correspondent à [host] et [user] et ont déjà un secret.
     *  Sans effet si aucune entrée ne correspond ou si le chiffrement DPAPI échoue. */
    fun updatePassword(host: String, user: String, password: String) {
        val items = list()
        // Port is not compared, and only entries that already hold a secret are changed.
        if (items.none { it.host == host && it.user == user && it.hasPassword }) return
        val secret = Dpapi.protect(password) ?: return  // garde l'ancien secret si le chiffrement échoue
        save(items.map {
            if (it.host == host && it.user == user && it.hasPassword) it.copy(secret = secret) else it
        })
    }

    /** Retire un appareil de la liste. Correspondance par host/port/serial. */
    fun forget(e: Entry): Result<Unit> =
        save(list().filterNot {
            // Serial must match exactly, including case, which is stricter than sameAs.
            it.host == e.host && it.port == e.port && it.serial == e.serial
        })
}
