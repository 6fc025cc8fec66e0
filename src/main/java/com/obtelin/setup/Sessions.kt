/*
 * Live hotspot sessions for tab 12: each active login joined to its user and profile, with what
 * limits it (an expiry date, a connection time, a data volume, or nothing) and the time left when
 * read, plus the router's clock and whether the expiry guard runs.
 */
package com.obtelin.setup

import com.obtelin.ticket.data.routeros.EXPIRY_GUARD
import java.time.Duration

/** Les sessions en cours, l'heure du routeur, la fiabilité de l'horloge et la garde d'expiration. */
suspend fun SetupEngine.liveSessions(): SessionsSnapshot {
    val users = client.listTable("/ip/hotspot/user").getOrDefault(emptyList()).associateBy { it["name"].orEmpty() }
    val profiles = hotspotProfiles().associateBy { it.name }
    val clock = routerClock()
    val now = clock.local
    val fetchedAt = System.currentTimeMillis()
    val sessions = client.listTable("/ip/hotspot/active").getOrDefault(emptyList()).map { a ->
        val u = users[a["user"].orEmpty()]
        val profile = u?.get("profile").orEmpty()
        val comment = u?.get("comment").orEmpty()
        val p = profiles[profile]
        val expiresAt = SessionKit.expiry(comment)
        val validity = p?.validity?.takeIf { !p.paused }?.let { SessionKit.seconds(it) }
        val limitUptime = SessionKit.seconds(u?.get("limit-uptime"))?.takeIf { it > 0 }
        val limitBytes = u?.get("limit-bytes-total")?.toLongOrNull()?.takeIf { it > 0 }
        val kind = when {
            expiresAt != null || validity != null -> LimitKind.DATE
            limitUptime != null -> LimitKind.UPTIME
            limitBytes != null -> LimitKind.DATA
            else -> LimitKind.NONE
        }
        val left = when (kind) {
            LimitKind.DATE -> if (expiresAt != null && now != null) Duration.between(now, expiresAt).seconds else null
            LimitKind.UPTIME -> limitUptime!! - (SessionKit.seconds(u?.get("uptime")) ?: 0)
            else -> null
        }
        LiveSession(
            activeId = a[".id"].orEmpty(), user = a["user"].orEmpty(), address = a["address"].orEmpty(),
            mac = a["mac-address"].orEmpty(), loginBy = a["login-by"].orEmpty(),
            sessionUptime = SessionKit.seconds(a["uptime"]) ?: 0, idle = a["idle-time"].orEmpty(),
            userId = u?.get(".id"), profile = profile, comment = comment, kind = kind, expiresAt = expiresAt,
            totalSec = if (kind == LimitKind.DATE) validity else limitUptime, leftAtFetch = left,
            bytes = (u?.get("bytes-in")?.toLongOrNull() ?: 0) + (u?.get("bytes-out")?.toLongOrNull() ?: 0),
            limitBytes = limitBytes, undated = kind == LimitKind.DATE && expiresAt == null, fetchedAt = fetchedAt,
        )
    }
    val clockOk = now != null && now.year >= 2025 && clock.driftSeconds?.let { kotlin.math.abs(it) <= 120 } == true
    val guardOk = client.listTable("/system/scheduler").getOrDefault(emptyList())
        .any { it["name"] == EXPIRY_GUARD && it["disabled"] != "true" }
    return SessionsSnapshot(sessions, now, clockOk, guardOk)
}
