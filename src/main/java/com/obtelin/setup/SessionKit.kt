/*
 * Converts RouterOS duration strings to seconds, reads and rewrites an expiry date at the start of
 * a comment, and turns remaining seconds into text, a color and a bucket index. Every member is
 * stateless, so callers derive the seconds first and then pass them to the formatters.
 */
package com.obtelin.setup

import androidx.compose.ui.graphics.Color
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

object SessionKit {
    private val DATE_PREFIX = Regex("""^(\d{4}-\d{2}-\d{2}|[a-z]{3}/\d{2}/\d{4}) (\d{2}:\d{2}:\d{2})""")
    internal val ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    /** Durées RouterOS (1w2d3h4m5s) → secondes; null si vide. */
    fun seconds(v: String?): Long? {
        val s = v?.trim()?.lowercase(Locale.ROOT).orEmpty()
        if (s.isBlank()) return null
        var total = 0L; var rest = s
        // A clock-style H:MM:SS part is counted first and removed, so its digits are not read
        // again as units; e.g. 1d02:03:04 gives 7384 from the clock part plus 86400 from 1d.
        Regex("""(\d+):(\d{2}):(\d{2})""").find(s)?.let {
            total += it.groupValues[1].toLong() * 3600 + it.groupValues[2].toLong() * 60 +
                    it.groupValues[3].toLong()
            rest = s.replace(it.value, "")
        }
        Regex("""(\d+)([wdhms])""").findAll(rest).forEach { m ->
            val n = m.groupValues[1].toLong()
            total += when (m.groupValues[2]) {
                "w" -> n * 604800; "d" -> n * 86400; "h" -> n * 3600; "m" -> n * 60; else -> n
            }
        }
        // Text with no recognised part yields 0, not null.
        return total
    }

    /** Expiration portée par le 1er champ du commentaire (format RouterOS), ou null. */
    fun expiry(comment: String): LocalDateTime? {
        val m = DATE_PREFIX.find(comment.trim()) ?: return null
        return parseRouterDate(m.groupValues[1], m.groupValues[2])
    }

    /** Nouveau commentaire avec la date d'expiration remplacée. */
    fun withExpiry(comment: String, at: LocalDateTime): String {
        val m = DATE_PREFIX.find(comment.trim())
        // The prefix length is measured on the trimmed text, so whatever follows the date is kept;
        // if there is no date, the old comment is dropped entirely.
        val tail = if (m != null) comment.trim().drop(m.value.length) else ""
        return at.format(ISO) + tail
    }

    /** Décompte HH:MM:SS (jours préfixés si ≥ 24 h). */
    fun countdown(sec: Long): String {
        if (sec <= 0) return "00:00:00"
        val d = sec / 86400; val h = (sec % 86400) / 3600
        val m = (sec % 3600) / 60; val s = sec % 60
        return if (d > 0) "$d j %02d:%02d:%02d".format(h, m, s)
        else "%02d:%02d:%02d".format(h, m, s)
    }

    /** Durée condensée : « 45 min », « 2 h 10 min », « 3 j 4 h ». */
    fun short(sec: Long): String = when {
        sec <= 0 -> "0 min"
        sec >= 86400 -> "${sec / 86400} j ${(sec % 86400) / 3600} h"
        sec >= 3600 -> "${sec / 3600} h ${(sec % 3600) / 60} min"
        else -> "${sec / 60} min"
    }

    /**
     * Null means the time left is unknown; anything under 600 seconds, expired included, gets the
     * same color.
     */
    fun color(left: Long?): Color = when {
        left == null -> C.Cyan
        left <= 0 -> C.Error
        left < 600 -> C.Error
        left < 3600 -> C.Amber
        else -> C.Success
    }

    val BUCKETS = listOf(
        "Expiré" to 0L,
        "< 10 min" to 600L,
        "10–60 min" to 3600L,
        "1–6 h" to 6 * 3600L,
        "6–24 h" to 86400L,
        "> 1 jour" to Long.MAX_VALUE,
    )

    /**
     * Picks the first bucket whose bound is at least left, e.g. 3000 gives index 2; zero and
     * negative values land in bucket 0.
     */
    fun bucket(left: Long): Int = BUCKETS.indexOfFirst { left <= it.second }.coerceAtLeast(0)
}
