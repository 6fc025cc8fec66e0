/*
 * Consumption tracking: the history kept on this PC (bytes per day and the last raw counter read,
 * as text lines `last=<n>` and `yyyy-MM-dd=<bytes>`), the quota and reset-day settings with the
 * start of the current cycle, and the router side. ConsoService reads the raw counters (the WAN
 * interface's rx-byte + tx-byte, each hotspot user's bytes-in + bytes-out plus its live session)
 * and installs the "jpc-conso" scheduler, whose script adds the WAN bytes of each day into the
 * source of the "jpc-conso-data" script (`yyyy-MM-dd=<bytes>;…`), so days with the PC off are kept.
 */
package com.obtelin.ticket.data.conso

import com.obtelin.ticket.data.security.RouterOps
import java.time.LocalDate
import java.time.YearMonth

/** Historique : octets par jour et dernier compteur brut lu. */
data class ConsoHistory(val days: Map<LocalDate, Long> = emptyMap(), val last: Long = 0) {
    /**
     * Ajoute la lecture [counter] au jour [day] : l'écart depuis la précédente ; un compteur
     * plus bas (redémarrage, remise à zéro, ticket supprimé) compte en entier.
     */
    fun add(counter: Long, day: LocalDate): ConsoHistory {
        val delta = if (counter >= last) counter - last else counter
        return ConsoHistory(days + (day to (days[day] ?: 0) + delta), counter)
    }

    /** Octets depuis le jour [from] inclus. */
    fun since(from: LocalDate): Long = days.filterKeys { it >= from }.values.sum()
}

/** Réglages : quota du cycle en Go (null = aucun) et jour de remise à zéro (1 à 31). */
data class ConsoSettings(val quotaGb: Double?, val cycleDay: Int) {
    /** Début du cycle qui contient [today] ; un jour au-delà de la fin du mois devient son dernier jour. */
    fun cycleStart(today: LocalDate): LocalDate {
        fun start(m: YearMonth) = m.atDay(cycleDay.coerceIn(1, m.lengthOfMonth()))
        val month = YearMonth.from(today)
        return start(month).takeIf { it <= today } ?: start(month.minusMonths(1))
    }
}

/** Encodage texte de l'historique. */
object Consumption {
    fun encode(h: ConsoHistory): String =
        (listOf("last=${h.last}") + h.days.toSortedMap().map { (d, b) -> "$d=$b" }).joinToString("\n")

    /** L'historique d'un texte [encode] ; vide si absent ou illisible. */
    fun decode(text: String?): ConsoHistory = runCatching {
        var last = 0L
        val days = mutableMapOf<LocalDate, Long>()
        text!!.lines().filter { it.isNotBlank() }.forEach { line ->
            val (k, v) = line.trim().split('=', limit = 2).also { require(it.size == 2) }
            if (k == "last") last = v.toLong() else days[LocalDate.parse(k)] = v.toLong()
        }
        ConsoHistory(days, last)
    }.getOrDefault(ConsoHistory())

    /** Les jours de la source de `jpc-conso-data` (`yyyy-MM-dd=<octets>;…`) ; les entrées illisibles sont ignorées. */
    fun days(source: String): Map<LocalDate, Long> = source.split(';').mapNotNull { e ->
        runCatching { LocalDate.parse(e.substringBefore('=').trim()) to e.substringAfter('=').trim().toLong() }.getOrNull()
    }.toMap()
}

/** Le suivi de consommation sur le routeur ; [wan] donne le port Internet. */
class ConsoService(private val ops: RouterOps, private val wan: suspend () -> String) {
    /** Un utilisateur hotspot, son forfait et ses octets (compteur + session en cours). */
    data class Use(val user: String, val profile: String, val bytes: Long)

    /** Vrai si la tâche de relevé est posée. */
    suspend fun tracking(): Boolean = ops.list(SCHEDULER).any { it["name"] == TASK }

    /** Pose (ou met à jour) la tâche de relevé et la source des jours ; renvoie un résumé. */
    suspend fun enable(): String {
        val iface = wan()
        if (ops.list(SCRIPT).none { it["name"] == DATA })
            ops.add(SCRIPT, mapOf("name" to DATA, "source" to "", "comment" to "ObteLin conso : octets Internet par jour"))
        val row = mapOf("interval" to "5m", "on-event" to script(iface), "policy" to "read,write,test",
            "comment" to "ObteLin conso : relève la consommation Internet du jour", "disabled" to "no")
        val id = ops.list(SCHEDULER).firstOrNull { it["name"] == TASK }?.get(".id")
        if (id != null) ops.set(SCHEDULER, id, row) else ops.add(SCHEDULER, row + ("name" to TASK) + ("start-time" to "startup"))
        return "suivi de la consommation actif sur $iface (relevé toutes les 5 min)"
    }

    /** Compteur brut du port Internet : rx-byte + tx-byte. */
    suspend fun wanBytes(): Long {
        val iface = wan()
        val r = ops.list(IFACE).firstOrNull { it["name"] == iface } ?: error("interface $iface introuvable")
        return n(r["rx-byte"]) + n(r["tx-byte"])
    }

    /** Chaque utilisateur hotspot : bytes-in + bytes-out, plus ceux de ses sessions en cours. */
    suspend fun users(): List<Use> {
        val live = ops.list(ACTIVE).groupBy { it["user"].orEmpty() }.mapValues { (_, rs) -> rs.sumOf(::bytes) }
        return ops.list(USER).filter { it["name"] != null }
            .map { u -> Use(u["name"]!!, u["profile"].orEmpty(), bytes(u) + (live[u["name"]] ?: 0)) }
    }

    /** Les jours relevés par le routeur (source de `jpc-conso-data`). */
    suspend fun days(): Map<LocalDate, Long> =
        ops.list(SCRIPT).firstOrNull { it["name"] == DATA }?.get("source")?.let(Consumption::days).orEmpty()

    companion object {
        const val TASK = "jpc-conso"
        const val DATA = "jpc-conso-data"
        private const val SCHEDULER = "/system/scheduler"
        private const val SCRIPT = "/system/script"
        private const val IFACE = "/interface"
        private const val USER = "/ip/hotspot/user"
        private const val ACTIVE = "/ip/hotspot/active"

        private fun n(v: String?) = v?.toLongOrNull() ?: 0
        private fun bytes(r: Map<String, String>) = n(r["bytes-in"]) + n(r["bytes-out"])

        /**
         * Script RouterOS 7 (date ISO, 7.10 et plus) : l'écart du compteur de [iface] depuis le relevé
         * précédent (tout le compteur s'il a baissé) s'ajoute au jour dans la source de [DATA], dont
         * les plus vieux jours tombent au-delà de 3000 caractères.
         */
        fun script(iface: String): String = listOf(
            ":global jpcConsoLast",
            ":local i [/interface find name=\"$iface\"]",
            ":local cur ([/interface get \$i rx-byte] + [/interface get \$i tx-byte])",
            ":if ([:typeof \$jpcConsoLast] != \"num\") do={ :set jpcConsoLast \$cur }",
            ":local delta (\$cur - \$jpcConsoLast)",
            ":if (\$delta < 0) do={ :set delta \$cur }",
            ":set jpcConsoLast \$cur",
            ":local day [/system clock get date]",
            ":local id [/system script find name=\"$DATA\"]",
            ":if ([:len \$id] = 0) do={ /system script add name=\"$DATA\" source=\"\"; :set id [/system script find name=\"$DATA\"] }",
            ":local src [/system script get \$id source]",
            ":local out \"\"",
            ":local hit false",
            ":while ([:len \$src] > 0) do={",
            "  :local stop [:find \$src \";\"]",
            "  :if ([:typeof \$stop] != \"num\") do={ :set stop [:len \$src] }",
            "  :local e [:pick \$src 0 \$stop]",
            "  :set src [:pick \$src (\$stop + 1) [:len \$src]]",
            "  :local eq [:find \$e \"=\"]",
            "  :if ([:typeof \$eq] = \"num\") do={",
            "    :local k [:pick \$e 0 \$eq]",
            "    :local v [:tonum [:pick \$e (\$eq + 1) [:len \$e]]]",
            "    :if (\$k = \$day) do={ :set v (\$v + \$delta); :set hit true }",
            "    :set out (\$out . \$k . \"=\" . \$v . \";\")",
            "  }",
            "}",
            ":if (!\$hit) do={ :set out (\$out . \$day . \"=\" . \$delta . \";\") }",
            ":while ([:len \$out] > 3000) do={ :set out [:pick \$out ([:find \$out \";\"] + 1) [:len \$out]] }",
            "/system script set \$id source=\$out",
        ).joinToString("\n")
    }
}
