/*
 * Builds RouterOS hotspot settings from plan data: data-cap rules and the script that enforces
 * them, a paused-account line, the login-by list and cookie lifetime, plus MAC and IPv4 checks and
 * a free subnet pick. Every function is pure and keeps no state.
 */
package com.obtelin.setup

/** Pure helpers that build RouterOS hotspot policy scripts and values. */
object AccessKit {

    /**
     * Keeps only plans with hasFup and relies on fupMb being non-null for them. Converts MB to
     * bytes, so 500 becomes 524,288,000, and silently drops rules whose profile names fail safe.
     */
    fun fupRules(plans: List<PlanDraft>): List<FupRule> =
        plans.filter { it.hasFup }.map {
            FupRule(it.profileName, it.fupMb!! * 1024 * 1024, it.fupProfile)
        }.filter { safe(it.profile) && safe(it.slowProfile) }

    /**
     * Names go into the script unescaped, so only letters, digits, dot, underscore and hyphen
     * pass, and an empty string fails.
     */
    private fun safe(v: String) = Regex("^[A-Za-z0-9._-]+\$").matches(v) // rendered into the script

    /** RouterOS script that moves active users past their data cap to their slow profile
     *  and drops their current session. */
    fun fupScript(rules: List<FupRule>): String = buildString {
        append(":foreach a in=[/ip hotspot active find] do={")
        append(":local n [/ip hotspot active get \$a user]; ")
        append(":local u [/ip hotspot user find where name=\$n]; ")
        append(":if ([:len \$u] > 0) do={:local p [/ip hotspot user get \$u profile]; :local q 0; :local f \"\"; ")
        // Every rule is tested in turn, so when two rules share a profile the last one wins. With
        // no match, q stays 0 and the user is left alone.
        append(rules.joinToString(" ") { r ->
            ":if (\$p = \"${r.profile}\") do={:set q ${r.bytes}; :set f \"${r.slowProfile}\"};"
        })
        // Usage is the user's stored counters plus the live session's.
        append(" :if (\$q > 0) do={:local b ([/ip hotspot user get \$u bytes-in] ")
        append("+ [/ip hotspot user get \$u bytes-out] + [/ip hotspot active get \$a bytes-in] ")
        append("+ [/ip hotspot active get \$a bytes-out]); ")
        append(":if (\$b >= \$q) do={/ip hotspot user set \$u profile=\$f; ")
        append("/ip hotspot active remove \$a; :log info (\"jpc-fup: \" . \$n . \" -> \" . \$f)}}}}")
    }

    /** Script line carrying the paused-account marker with the given validity and price. */
    fun pausedMarker(validity: String, price: String): String =
        ":put (\",pause,${quoted(price)},${quoted(validity)},${quoted(price)},,,\"); :local jpc \"jpc-pause\""

    /** Escapes a value for use inside a double-quoted RouterOS string. */
    private fun quoted(v: String) = v.replace("\\", "\\\\").replace("\"", "\\\"").replace("\$", "\\\$")
        .replace("\n", "\\n").replace("\r", "\\r")

    /** Hotspot login-by list: the current methods (http-chap/http-pap if none remain),
     *  plus cookie and, with it, mac-cookie when asked. */
    fun loginBy(current: String, remember: Boolean, macCookie: Boolean): String {
        // Existing cookie entries are removed so they come back only on request. For example,
        // "http-chap, cookie" with remember alone gives "http-chap,cookie", and macCookie without
        // remember adds nothing.
        val kept = current.split(',').map(String::trim)
            .filter { it.isNotBlank() && it != "cookie" && it != "mac-cookie" }
            .ifEmpty { listOf("http-chap", "http-pap") }
        return (kept + if (remember) listOf("cookie") + if (macCookie) listOf("mac-cookie") else emptyList()
                    else emptyList<String>()).joinToString(",")
    }

    /** Cookie lifetime from the longest plan, kept between one and thirty days. */
    fun cookieMinutes(plans: List<PlanDraft>): Long =
        (plans.maxOfOrNull { it.minutes } ?: 1440L).coerceIn(1440, 43200)

    /** MAC address with ':' or '-' separators. */
    fun validMac(v: String) = Regex("^([0-9A-Fa-f]{2}[:-]){5}[0-9A-Fa-f]{2}\$").matches(v.trim())
    fun validIp(v: String) = Regex("^((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)\$").matches(v.trim())

    /** First /24 prefix in 10.6.60-79 that no address in [used] falls into. */
    fun freeSubnet(used: List<String>): String =
        (60..79).map { "10.6.$it" }.first { net -> used.none { it.startsWith("$net.") } }
}
