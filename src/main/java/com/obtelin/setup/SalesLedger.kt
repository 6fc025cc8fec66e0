/*
 * Keeps a semicolon-separated log of voucher sales in ventes.csv under RouterScope.dir(). It
 * appends one line per sale and reads the whole file back, then groups sales by local day to get
 * counts and revenue totals.
 */
package com.obtelin.setup

import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** CA & analytics : journal local des vouchers vendus (append-only). */
object SalesLedger {
    data class Sale(val at: Long, val router: String, val plan: String, val price: Double, val code: String)

    private fun file() = File(RouterScope.dir(), "ventes.csv")

    fun add(s: Sale): Result<Unit> = runCatching {
        file().parentFile?.mkdirs()
        /**
         * Semicolons in router and plan become commas so each row keeps five fields.
         */
        file().appendText(listOf(s.at, s.router.replace(";", ","), s.plan.replace(";", ","), s.price, s.code).joinToString(";") + "\n")
    }

    fun all(): List<Sale> = runCatching {
        file().readLines().mapNotNull { l ->
            val f = l.split(";"); if (f.size < 5) null
            else Sale(f[0].toLong(), f[1], f[2], f[3].toDoubleOrNull() ?: 0.0, f[4])
        }
    }.getOrElse { emptyList() }

    /** Agrégé par jour sur les N derniers jours : label -> (ventes, CA). */
    fun daily(days: Int = 7, now: LocalDate = LocalDate.now()): List<Triple<String, Int, Double>> {
        // Days are taken in the system time zone.
        val by = all().groupBy { java.time.Instant.ofEpochMilli(it.at).atZone(ZoneId.systemDefault()).toLocalDate() }
        // Oldest first: with days = 7 the offsets run 6 down to 0, so the last entry is today, and
        // a day with no sales gives 0 and 0.0.
        return (days - 1 downTo 0).map { d ->
            val day = now.minusDays(d.toLong())
            val l = by[day].orEmpty()
            val label = if (d == 0) "Aujourd'hui" else day.format(
                DateTimeFormatter.ofPattern("EEE dd/MM", java.util.Locale.FRENCH))
            Triple(label, l.size, l.sumOf { it.price })
        }
    }
}
