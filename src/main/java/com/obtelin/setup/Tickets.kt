/*
 * Reads the Hotspot profiles, users and active sessions from the router and turns each table row
 * into a typed record, with blank defaults for missing fields. It writes new vouchers and named
 * accounts with the limits of their plan, and it can remove, disable or disconnect entries by
 * `.id`. It also reads and repairs the router clock. Every call goes through the engine's
 * `client`. Reads that fail yield empty lists, while the main writes rethrow their failure.
 */
package com.obtelin.setup

import com.obtelin.ticket.data.routeros.BatchWriteResult
import com.obtelin.ticket.ui.print.VoucherDesign
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Pairs each voucher design with its French label.
 */
val VOUCHER_DESIGNS: List<Pair<VoucherDesign, String>> = listOf(
    VoucherDesign.CARD to "Carte", VoucherDesign.COMPACT to "Compact",
    VoucherDesign.TICKET to "Ticket à talon", VoucherDesign.PREMIUM to "Premium",
    VoucherDesign.MINIMAL to "Minimal", VoucherDesign.THERMAL to "Thermique 58/80 mm",
    VoucherDesign.BUSINESS to "Business", VoucherDesign.HOTEL to "Hôtel",
    VoucherDesign.STUDIO to "Studio", VoucherDesign.ECO to "Éco (encre)",
)

/** Profils utilisateurs Hotspot du routeur, avec leur marqueur on-login décodé. */
suspend fun SetupEngine.hotspotProfiles(): List<HsProfile> =
    client.listTable("/ip/hotspot/user/profile").getOrNull().orEmpty().mapNotNull { p ->
        val name = p["name"] ?: return@mapNotNull null
        // A missing on-login script counts as empty text, so the marker decoding still runs on
        // every profile.
        val ol = p["on-login"] ?: ""
        val (validity, price) = TicketKit.marker(ol)
        HsProfile(
            name, p["rate-limit"] ?: "", p["shared-users"] ?: "", validity, price,
            ol.contains("jpc-v5"), TicketKit.markerMode(ol),
        )
    }

/** Tickets et comptes Hotspot, hors utilisateur par défaut et « default-trial ». */
suspend fun SetupEngine.hotspotUsers(): List<HsUser> =
    client.listTable("/ip/hotspot/user").getOrNull().orEmpty().mapNotNull { u ->
        val name = u["name"] ?: return@mapNotNull null
        if (u["default"] == "true") return@mapNotNull null
        // The state and expiry come only from the comment text and the disabled flag.
        val (st, exp) = TicketKit.state(u["comment"] ?: "", u["disabled"] == "true")
        HsUser(u[".id"] ?: "", name, u["password"] ?: "", u["profile"] ?: "", u["comment"] ?: "",
            u["uptime"] ?: "", (u["bytes-in"]?.toLongOrNull() ?: 0L) + (u["bytes-out"]?.toLongOrNull() ?: 0L),
            u["disabled"] == "true", st, exp)
    }.filterNot { it.name == "default-trial" }

/** Sessions Hotspot actives (devices connectés). */
suspend fun SetupEngine.hotspotActive(): List<HsActive> =
    client.listTable("/ip/hotspot/active").getOrNull().orEmpty().map {
        // Any missing field becomes an empty string, so a row is never dropped.
        HsActive(it[".id"] ?: "", it["user"] ?: "", it["address"] ?: "", it["mac-address"] ?: "", it["uptime"] ?: "")
    }

/** Génère les tickets du lot (codes absents de la table) et les écrit sur le routeur
 *  en UN lot (addRowsBatch). Renvoie les tickets réellement créés. */
suspend fun SetupEngine.generateTickets(b: TicketBatch): List<MadeTicket> {
    require(b.profile.isNotBlank()) { "choisissez un forfait" }
    val existing = client.listTable("/ip/hotspot/user").getOrNull().orEmpty()
        .mapNotNull { it["name"] }.toSet()
    // The names already in the table are passed in so that the new codes do not collide with them.
    // If the read fails, this set is empty.
    val tickets = TicketKit.codes(b, existing)
    val comment = TicketKit.comment(b)
    // If the profile is not found, prof is null and the limits get null pause and validity values.
    val prof = hotspotProfiles().firstOrNull { it.name == b.profile }
    val limits = TicketKit.limits(PlanDraft.forProfile(b.profile), b.dataMb, prof?.paused, prof?.validity)
    // Every row shares the same batch comment and the same limits.
    val rows = tickets.map { t ->
        buildMap {
            put("name", t.user)
            put("password", t.password)
            put("profile", t.profile)
            put("comment", comment)
            // The limits are added last, so they override any base key they share.
            putAll(limits)
        }
    }
    // A failure of the whole batch is thrown here. Each row's own outcome is in res.
    val res = client.addRowsBatch("/ip/hotspot/user", rows).getOrThrow()
    // When at least one outcome is unknown, the table is read again, and okNames then holds every
    // name on the router. The filter below keeps only this batch's tickets.
    val okNames = if (res.any { it is BatchWriteResult.Unknown }) {
        // Issue incertaine d'au moins une ligne : on relit la table pour savoir ce qui existe.
        client.listTable("/ip/hotspot/user").getOrNull().orEmpty()
            .mapNotNull { it["name"] }.toSet()
    } else {
        // Result i matches row i. For example, with three tickets and res = [Ok, Failed, Ok],
        // tickets 0 and 2 are kept. A missing result counts as not created.
        tickets.filterIndexed { i, _ -> res.getOrNull(i) == BatchWriteResult.Ok }.map { it.user }.toSet()
    }
    val made = tickets.filter { it.user in okNames }
    if (made.isEmpty()) {
        // The message of the first Failed outcome is reported, or the generic text if no row has
        // one.
        val msg = (res.firstOrNull { it is BatchWriteResult.Failed } as? BatchWriteResult.Failed)?.message
            ?: "aucun ticket créé"
        error(msg)
    }
    return made
}

/** Harmonisation en 1 clic : met le mot de passe égal au nom pour les tickets repérés
 *  par `TicketKit.blankVoucher`. Renvoie le nombre de tickets alignés. */
suspend fun SetupEngine.harmonizeVouchers(): Int =
    hotspotUsers().filter { TicketKit.blankVoucher(it) }
        .count { client.setRow("/ip/hotspot/user", it.id, mapOf("password" to it.name)).isSuccess }

/** Crée un COMPTE client nominatif sur le Hotspot, avec les limites du forfait choisi. */
suspend fun SetupEngine.createAccount(name: String, password: String, profile: String, note: String) {
    val n = name.trim()
    // The name is checked after trimming and must be 2 to 40 allowed characters.
    require(n.matches(Regex("^[A-Za-z0-9._@-]{2,40}$"))) { "identifiant invalide (lettres, chiffres, . _ - @)" }
    require(profile.isNotBlank()) { "choisissez un forfait" }
    val existing = client.listTable("/ip/hotspot/user").getOrNull().orEmpty()
    // The duplicate check runs against the live table. If the read fails, the list is empty and
    // the check passes.
    require(existing.none { it["name"] == n }) { "« $n » existe déjà" }
    val prof = hotspotProfiles().firstOrNull { it.name == profile }
    // For example, 7 March 2025 gives "03.07.25".
    val stamp = LocalDate.now().format(DateTimeFormatter.ofPattern("MM.dd.yy"))
    // Only letters, digits, spaces, `_`, `.` and `-` are kept, up to 30 characters. For example,
    // "Réf: A1!" becomes "Rf A1".
    val cleanNote = note.replace(Regex("[^A-Za-z0-9 _.-]"), "").take(30)
    client.addRow("/ip/hotspot/user", mapOf(
        "name" to n, "password" to password, "profile" to profile,
        "comment" to "up-$stamp-$cleanNote",
    ) + TicketKit.limits(PlanDraft.forProfile(profile), null, prof?.paused, prof?.validity)).getOrThrow()
}

/** Supprime des comptes client / tickets par .id ; renvoie le nombre supprimé. */
suspend fun SetupEngine.removeUsers(ids: List<String>): Int =
    ids.count { client.removeRow("/ip/hotspot/user", it).isSuccess }

/** Suspend (disabled=yes) ou réactive (disabled=no) des comptes client. */
suspend fun SetupEngine.setUsersDisabled(ids: List<String>, disabled: Boolean) {
    // Each setRow result is ignored, so a failure on one id does not stop the others.
    ids.forEach { client.setRow("/ip/hotspot/user", it, mapOf("disabled" to if (disabled) "yes" else "no")) }
}

/** Déconnecte une session Hotspot active. */
suspend fun SetupEngine.kick(id: String): Result<Unit> = client.removeRow("/ip/hotspot/active", id)

/** Analyse la date+heure LOCALE du routeur. RouterOS renvoie deux grammaires :
 *  `sep/12/2026 06:02:11` (mois anglais, année en FIN) ou
 *  `2026-07-12 06:02:11` (ISO). Retourne null si illisible (jamais de crash UI). */
private val MONTHS = listOf("jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec")
/**
 * Any parse error, such as a short string or a non-numeric field, becomes null.
 */
fun parseRouterDate(date: String, time: String): LocalDateTime? = runCatching {
    val d = date.trim()
    // A dash at index 4 means ISO. Otherwise, "sep/12/2026" gives month 9 from chars 0–2, day 12
    // from chars 4–5 and year 2026 from chars 7–10. An unknown month gives index -1 + 1 = 0,
    // LocalDate.of throws, and the result is null.
    val day = if (d.length >= 10 && d[4] == '-') LocalDate.parse(d.take(10))
    else LocalDate.of(d.substring(7, 11).toInt(), MONTHS.indexOf(d.take(3).lowercase(Locale.ROOT)) + 1, d.substring(4, 6).toInt())
    val t = time.trim().split(':').map { it.toInt() }
    // With "06:02", the seconds default to 0.
    day.atTime(t[0], t[1], t.getOrElse(2) { 0 })
}.getOrNull()

/** Horloge du routeur (+ NTP + écart à l'horloge du PC). */
suspend fun SetupEngine.routerClock(): RouterClock {
    // If the read fails or returns no rows, an empty map is used and every field reads as absent.
    val c = client.listTable("/system/clock").getOrNull().orEmpty().firstOrNull() ?: emptyMap()
    val ntp = client.listTable("/system/ntp/client").getOrNull().orEmpty().firstOrNull() ?: emptyMap()
    val tzName = c["time-zone-name"] ?: ""
    val local = parseRouterDate(c["date"] ?: "", c["time"] ?: "")
    // The PC time is taken in the router's own zone. A blank or unknown zone name gives null.
    val pcNow = runCatching { LocalDateTime.now(ZoneId.of(tzName)) }.getOrNull()
    // The drift is positive when the router is ahead. For example, router 06:02:11 and PC 06:00:00
    // give 131.
    val drift = if (local != null && pcNow != null) Duration.between(pcNow, local).seconds else null
    val ntpShort = when {
        ntp["enabled"] != "true" -> "NTP désactivé"
        ntp["status"].isNullOrBlank() -> "NTP actif"
        else -> "NTP ${ntp["status"]}"
    }
    // The raw field joins the date and the time with a space.
    return RouterClock("${c["date"] ?: ""} ${c["time"] ?: ""}", local, tzName, ntpShort, drift)
}

/** Répare l'horloge : pousse la timezone et les serveurs NTP, puis RÈGLE l'heure depuis
 *  ce PC si la date locale est illisible, impossible (< 2025), d'écart inconnu ou décalée
 *  de plus de 2 minutes. Les deux grammaires de /system/clock/set sont essayées
 *  (ISO d'abord, puis anglais). Renvoie un résumé. */
suspend fun SetupEngine.fixClock(timezone: String): String {
    // A blank argument falls back to this default zone.
    val tz = timezone.ifBlank { "Africa/Lubumbashi" }
    // The timezone and the NTP servers are pushed first, so the read that follows reports the
    // clock under the new zone.
    client.setClock(tz, "162.159.200.123,216.239.35.0,pool.ntp.org").getOrThrow()
    val before = routerClock()
    // The clock counts as wrong when the date is unreadable, the year is before 2025, the drift is
    // unknown or the drift exceeds 120 s. For example, a drift of -150 is wrong.
    val wrong = before.local?.let { it.year < 2025 || (before.driftSeconds?.let { d -> kotlin.math.abs(d) > 120 } ?: true) } ?: true
    if (wrong) {
        val pc = LocalDateTime.now(ZoneId.of(tz))
        val t = pc.format(DateTimeFormatter.ofPattern("HH:mm:ss"))
        // The ISO date form is tried first.
        val iso = client.runCommand("/system/clock/set", mapOf("date" to pc.toLocalDate().toString(), "time" to t))
        if (iso.isFailure) {
            // On failure, the date is sent again in the English form, for example "mar/07/2025".
            // An error from that second try is thrown.
            val old = pc.format(DateTimeFormatter.ofPattern("MMM/dd/yyyy", Locale.ENGLISH)).lowercase(Locale.ROOT)
            client.runCommand("/system/clock/set", mapOf("date" to old, "time" to t)).getOrThrow()
        }
    }
    // The clock is read again so that the summary shows the state after any change.
    val after = routerClock()
    val verb = if (wrong) "corrigée depuis ce PC" else "déjà à l'heure"
    return "${after.raw} (${tz}) · ${verb} · ${after.ntp}"
}
