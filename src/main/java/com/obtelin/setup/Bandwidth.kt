/*
 * Reads and changes bandwidth control on a MikroTik router through `SetupEngine.client`, and
 * converts rate text such as "50M/20M" to bits per second and back. `applyLinePlan` creates or
 * updates one parent simple queue named `PARENT_QUEUE` on the hotspot interface or first bridge.
 * It then attaches every hotspot user profile to that queue, rebuilding each rate-limit from its
 * first field. Dedicated clients get their own simple queue, placed under the parent queue when it
 * exists, plus an optional hotspot bypass binding. Removal finds rows by queue name or by the
 * exact comment written at creation, and table reads that fail count as empty tables.
 */
package com.obtelin.setup

import kotlin.math.abs

/**
 * Centre de contrôle du débit sur le routeur MikroTik.
 */

/** Nom réservé des files régulatrices créées par l'application. */
const val PARENT_QUEUE = "jpc-total"
const val FAIR_QUEUE = "jpc-fair"

/**
 * "50M" → 50_000_000 ; "512k" → 512_000 ; "20M" → 20_000_000.
 */
fun rateBits(v: String): Long? {
    // Lowercasing makes "M" and "m" both mean megabits; a blank or non-numeric value yields null.
    val s = v.trim().lowercase()
    // Decimals are accepted, so "1.5M" parses as 1.5 and, after the multiplier, gives 1_500_000.
    val num = s.trimEnd('k', 'm', 'g').toDoubleOrNull() ?: return null
    val mult = when (s.lastOrNull()) {
        'k' -> 1_000.0
        'm' -> 1_000_000.0
        'g' -> 1_000_000_000.0
        else -> 1.0
    }
    // `toLong` truncates any fractional bit count toward zero.
    return (num * mult).toLong()
}

/**
 * The "M" suffix is used only for exact megabit multiples; otherwise integer division by 1_000
 * applies, so 1_500_000 gives "1500k".
 */
fun rateText(bits: Long): String = when {
    bits >= 1_000_000 && bits % 1_000_000 == 0L -> "${bits / 1_000_000}M"
    bits >= 1_000 -> "${bits / 1_000}k"
    else -> "$bits"
}

/** "50M/50M" ou symétrique "50M" → Pair(envoi, réception) en bits/s. */
fun ratePair(v: String): Pair<Long, Long>? {
    // The first part is upload and the second is download; any parts after the second are ignored.
    val parts = v.trim().split('/')
    val up = rateBits(parts.getOrNull(0) ?: return null) ?: return null
    // A missing or unparsable second part falls back to the upload value, so "50M" and "50M/abc"
    // both give (50_000_000, 50_000_000).
    val down = parts.getOrNull(1)?.let { rateBits(it) } ?: up
    return up to down
}

/**
 * Le rate-limit d'un forfait, au format RouterOS complet :
 * "max burst seuil temps priorité [garanti]".
 * Avec [burst] : rafale à 2× pendant 8 s, seuil à 3/4 du débit.
 * [guaranteedPercent] ajoute le débit garanti (limit-at) ; [priority] est ramenée entre 1 et 8.
 */
fun rateLimit(base: String, burst: Boolean, guaranteedPercent: Int = 0, priority: Int = 8): String {
    // A base that does not parse is returned unchanged instead of failing.
    val (up, down) = ratePair(base) ?: return base
    // With neither burst nor guarantee, only the short "max-up/max-down" form is produced.
    if (!burst && guaranteedPercent <= 0) return "${rateText(up)}/${rateText(down)}"
    // Example: base "10M/20M", burst, 50 % guaranteed, priority 4 gives "10M/20M 20M/40M 7500k/15M
    // 8/8 4 5M/10M". Without burst, burst-limit and threshold equal max-limit and the time is 0/0.
    val buUp = if (burst) up * 2 else up
    val buDown = if (burst) down * 2 else down
    val bthUp = if (burst) up * 3 / 4 else up
    val bthDown = if (burst) down * 3 / 4 else down
    val tmin = if (burst) 8 else 0
    val limitAt = if (guaranteedPercent > 0)
        " ${rateText(up * guaranteedPercent / 100)}/${rateText(down * guaranteedPercent / 100)}"
    else ""
    return "${rateText(up)}/${rateText(down)} ${rateText(buUp)}/${rateText(buDown)} " +
            "${rateText(bthUp)}/${rateText(bthDown)} ${tmin}/${tmin} ${priority.coerceIn(1, 8)}$limitAt"
}

/** Le % garanti d'un rate-limit complet : son limit-at (sixième champ) rapporté au débit max ; 0 sans limit-at. */
fun guaranteedPercent(rateLimit: String): Int {
    val fields = rateLimit.trim().split(Regex("\\s+"))
    val max = ratePair(fields[0]) ?: return 0
    val at = fields.getOrNull(5)?.let(::ratePair) ?: return 0
    return if (max.second > 0) (at.second * 100 / max.second).toInt() else 0
}

/** Avertissements, en clair, sur les forfaits que la ligne ne peut pas tenir. */
fun planWarnings(line: LinePlan, plans: List<Pair<String, String>>): List<String> {
    // With no known download rate, nothing can be compared, so no warnings are produced.
    if (line.downMbps <= 0) return emptyList()
    return plans.mapNotNull { (name, limit) ->
        val (up, down) = ratePair(limit.substringBefore(' ')) ?: return@mapNotNull null
        // Only the first matching case applies, so each plan yields at most one warning. Example:
        // on a 30 Mb/s line, a 25M plan fails the first test but 75 > 60 triggers the two-thirds
        // warning.
        when {
            down > line.downBits -> "« $name » promet ${down / 1_000_000} Mb/s mais la ligne n'en distribue que " +
                    "${line.downBits / 1_000_000} : impossible à tenir, le client aura au mieux la ligne entière"
            // Upload is checked only when the line's upload rate is known.
            up > line.upBits && line.upMbps > 0 -> "« $name » promet ${up / 1_000_000} Mb/s en envoi " +
                    "mais la ligne n'en a que ${line.upBits / 1_000_000}"
            down * 3 > line.downBits * 2 -> "« $name » utilise plus des 2/3 de la ligne : 2 clients de ce " +
                    "forfait la saturent"
            else -> null
        }
    }
}

// --- Lecture du routeur ---

private suspend fun SetupEngine.isRouterOs7(): Boolean =
    client.listTable("/system/resource").getOrNull()?.firstOrNull()?.get("version")?.trim()
        ?.startsWith("7") ?: true

/** Renvoie la valeur "queue" de la file régulatrice (/queue/simple) pour le partage équitable. */
private suspend fun SetupEngine.fairQueueKind(): String {
    // The version check counts an unreadable version as RouterOS 7, so PCQ is chosen only when a
    // version is read and does not start with "7".
    if (!isRouterOs7()) return "pcq-upload-default/pcq-download-default"
    val types = client.listTable("/queue/type").getOrNull().orEmpty()
    // The fq-codel queue type is created only when no type with that name exists, so repeated
    // calls reuse it.
    if (types.none { it["name"] == FAIR_QUEUE }) {
        val r = client.addRow("/queue/type", mapOf("name" to FAIR_QUEUE, "kind" to "fq-codel"))
        if (!r.isSuccess) return "pcq-upload-default/pcq-download-default" // repli sur PCQ plutôt qu'échec
    }
    // The same queue type serves both directions.
    return "$FAIR_QUEUE/$FAIR_QUEUE"
}

/**
 * The first hotspot's interface is preferred; otherwise the first bridge is used. It throws when
 * neither exists.
 */
private suspend fun SetupEngine.lanTarget(): String {
    client.listTable("/ip/hotspot").getOrNull().orEmpty().firstOrNull()?.get("interface")?.let { return it }
    val bridge = client.listTable("/interface/bridge").getOrNull().orEmpty().firstOrNull()
    return bridge?.get("name") ?: error("aucun pont local ni hotspot : impossible de réguler le débit")
}

// --- Actions ---

/**
 * Pose la file régulatrice globale + rattache tous les forfaits existants.
 * Idempotent (réapplication sans doublons). [guaranteed] : forfait → % garanti (0/absent = aucun).
 * Retour : un résumé lisible de ce qui a été fait.
 */
suspend fun SetupEngine.applyLinePlan(line: LinePlan, guaranteed: Map<String, Int> = emptyMap()): String {
    // Throws `IllegalArgumentException` before any router change when the line rate is unknown.
    require(line.downMbps > 0) { "indiquez le débit de la ligne (ou lancez le test de vitesse)" }
    val notes = mutableListOf<String>()
    val target = lanTarget()
    // `fairQueueKind` may add a queue type even if a later step throws.
    val queueType = if (line.fair) fairQueueKind() else "default-small/default-small"
    // Limite de la file régulatrice = débit de la ligne, au moins 1 Mb/s en envoi.
    val maxLimit = "${rateText(line.upBits.coerceAtLeast(1_000_000))}/${rateText(line.downBits)}"

    val queues = client.listTable("/queue/simple").getOrNull().orEmpty()
    // Looking the queue up by name is what makes reapplying update the one parent queue instead of
    // adding duplicates.
    val existing = queues.firstOrNull { it["name"] == PARENT_QUEUE }
    val params = mapOf(
        "target" to target,
        "max-limit" to maxLimit,
        "queue" to queueType,
        "comment" to "ObteLin Setup : débit total de la ligne (régulation)",
    )
    // `getValue` throws if the row has no ".id"; `getOrThrow` stops the whole call on failure, so
    // profiles are not touched and the plan is not saved.
    if (existing != null) client.setRow("/queue/simple", existing.getValue(".id"), params).getOrThrow()
    else client.addRow("/queue/simple", mapOf("name" to PARENT_QUEUE) + params).getOrThrow()
    notes += "file $PARENT_QUEUE sur $target : ${maxLimit.replace("/", " envoi / ")} réception " +
            "(${line.usePercent} % de la ligne)"
    // The note reflects the PCQ fallback: fair sharing requested but not fq-codel reports PCQ.
    notes += if (queueType.startsWith(FAIR_QUEUE)) "partage équitable fq-codel (latence basse)"
    else if (line.fair) "partage équitable PCQ" else "sans partage équitable"

    // Rattacher les forfaits à la file régulatrice ; leur rate-limit est régénéré
    // à partir de sa base (premier champ), avec ou sans burst.
    var n = 0
    // Profiles without an ".id" are skipped, and failed updates are simply not counted in `n`.
    for (p in client.listTable("/ip/hotspot/user/profile").getOrNull().orEmpty()) {
        val id = p[".id"] ?: continue
        val name = p["name"].orEmpty()
        // Keeping only the first field means reapplying replaces earlier burst or guarantee
        // settings instead of stacking them.
        val base = p["rate-limit"].orEmpty().substringBefore(' ')
        val set = mutableMapOf("parent-queue" to PARENT_QUEUE)
        // Profiles without a rate-limit are only attached to the parent queue.
        if (base.isNotBlank()) {
            // Guarantees are keyed by profile name; a missing name means 0.
            val g = guaranteed[name] ?: 0
            // Forfait garanti → priorité 4 au lieu de 8.
            set["rate-limit"] = rateLimit(base, line.burst, g, priority = if (g > 0) 4 else 8)
        }
        if (client.setRow("/ip/hotspot/user/profile", id, set).isSuccess) n++
    }
    notes += "$n forfait(s) rattaché(s)${if (line.burst) " avec accélération (burst x2, 8 s)" else ""}"
    // Saved only after the parent queue write succeeded.
    LinePlan.save(line)
    return notes.joinToString(" · ")
}

/** Retire la régulation (défaire propre) : détache les forfaits, supprime la file globale. */
suspend fun SetupEngine.removeLinePlan(): String {
    // Profiles are detached before the queue is deleted; results of these writes are not checked,
    // and the summary is the same either way.
    for (p in client.listTable("/ip/hotspot/user/profile").getOrNull().orEmpty()
        .filter { it["parent-queue"] == PARENT_QUEUE }) {
        p[".id"]?.let { client.setRow("/ip/hotspot/user/profile", it, mapOf("parent-queue" to "none")) }
    }
    client.listTable("/queue/simple").getOrNull().orEmpty()
        .filter { it["name"] == PARENT_QUEUE }
        .forEach { q -> q[".id"]?.let { client.removeRow("/queue/simple", it) } }
    return "régulation retirée"
}

/** Client dédié : IP ou MAC → file dédiée (priorité 2, plancher optionnel) + contournement du portail. */
suspend fun SetupEngine.addDedicatedClient(c: DedicatedClient): String {
    // Characters outside letters, digits, space, "_", "." and "-" are dropped, so "Café #1"
    // becomes "Caf 1". An empty result throws `IllegalStateException`.
    val clean = c.name.trim().replace(Regex("[^A-Za-z0-9 _.-]"), "")
    check(clean.isNotBlank()) { "nom vide" }
    val target = c.target.trim()
    // The MAC may use ":" or "-" separators; IPv4 may carry a "/nn" prefix.
    val isMac = target.matches(Regex("^([0-9A-Fa-f]{2}[:-]){5}[0-9A-Fa-f]{2}$"))
    require(isMac || target.matches(Regex("^\\d{1,3}(\\.\\d{1,3}){3}(/\\d{1,2})?$")))
    { "adresse IP ou MAC invalide" }
    val (up, down) = ratePair(c.rate) ?: error("débit invalide (ex. 50M/50M)")
    val qName = "jpc-vip-$clean"
    val notes = mutableListOf<String>()

    // MAC ⇒ bail statique, et l'IP devient la cible de la file.
    var ip = target
    if (isMac) {
        val leases = client.listTable("/ip/dhcp-server/lease").getOrNull().orEmpty()
        // The match ignores case and turns hyphens into colons, because lease MACs are compared in
        // colon form.
        val lease = leases.firstOrNull { it["mac-address"].equals(target.replace('-', ':'), true) }
            ?: error("ce MAC n'a pas encore d'adresse : branchez l'appareil puis réessayez, ou saisissez son IP")
        ip = lease["address"].orEmpty()
        // Only dynamic leases are made static; the call's result is not checked before the note is
        // added.
        if (lease["dynamic"] == "true") lease[".id"]?.let {
            client.call("/ip/dhcp-server/lease/make-static", mapOf(".id" to it))
            notes += "adresse $ip réservée"
        }
    }

    // File simple dédiée : plancher (limit-at) + plafond, priorité 2.
    // Si la file régulatrice existe, la file dédiée y est rattachée.
    val parentExists = client.listTable("/queue/simple").getOrNull().orEmpty()
        .any { it["name"] == PARENT_QUEUE }
    val gp = c.guaranteedPercent.coerceIn(0, 100)
    val params = buildMap {
        // A bare IP becomes a single-host "/32" target; a given prefix is kept.
        put("target", if (ip.contains('/')) ip else "$ip/32")
        put("max-limit", "${rateText(up)}/${rateText(down)}")
        // Example: 50M/10M at 20 % gives limit-at "10M/2M".
        if (gp > 0) put("limit-at", "${rateText(up * gp / 100)}/${rateText(down * gp / 100)}")
        put("priority", "2/2")
        if (parentExists) put("parent", PARENT_QUEUE)
        put("comment", "ObteLin Setup : client dédié $clean")
    }
    // A queue with the same derived name is updated instead of duplicated.
    val existingQ = client.listTable("/queue/simple").getOrNull().orEmpty()
        .firstOrNull { it["name"] == qName }
    if (existingQ != null) {
        client.setRow("/queue/simple", existingQ.getValue(".id"), params).getOrThrow()
    } else {
        client.addRow("/queue/simple", mapOf("name" to qName) + params).getOrThrow()
    }
    // The note lists download before upload, unlike the router's up/down order.
    notes += "$qName : ${rateText(down)} réception / ${rateText(up)} envoi" +
            if (gp > 0) ", garanti $gp %" else ""

    // Contournement du portail : un ip-binding "bypassed" (le client n'a pas à voir le ticket).
    if (c.bypassPortal && client.listTable("/ip/hotspot").getOrNull().orEmpty().isNotEmpty()) {
        val bindings = client.listTable("/ip/hotspot/ip-binding").getOrNull().orEmpty()
        val matchKey = if (isMac) "mac-address" else "address"
        // MACs are stored in colon upper-case form and IPs without a prefix; the duplicate check
        // ignores case.
        val matchVal = if (isMac) target.replace('-', ':').uppercase() else ip.substringBefore('/')
        if (bindings.none { it[matchKey].equals(matchVal, true) }) {
            client.addRow("/ip/hotspot/ip-binding", mapOf(
                matchKey to matchVal,
                "type" to "bypassed",
                "comment" to "ObteLin Setup : client dédié $clean",
            )).getOrThrow()
            notes += "sans ticket (portail contourné)"
        }
    }
    return notes.joinToString(" · ")
}

/** Retire un client dédié : sa file + son contournement. */
suspend fun SetupEngine.removeDedicatedClient(queueName: String): String {
    // Throws when no queue has that name.
    val queue = client.listTable("/queue/simple").getOrNull().orEmpty()
        .firstOrNull { it["name"] == queueName } ?: error("introuvable")
    queue[".id"]?.let { client.removeRow("/queue/simple", it).getOrThrow() }
    // Le binding se repère au commentaire (le nom du client y figure).
    val clean = queueName.removePrefix("jpc-vip-")
    client.listTable("/ip/hotspot/ip-binding").getOrNull().orEmpty()
        .filter { it["comment"] == "ObteLin Setup : client dédié $clean" }
        .forEach { b -> b[".id"]?.let { client.removeRow("/ip/hotspot/ip-binding", it) } }
    return "$clean retiré"
}

/** Toutes les files simples : régulatrice, dédiées et autres. */
suspend fun SetupEngine.queues(): List<QueueRow> =
    client.listTable("/queue/simple").getOrNull().orEmpty().map { q ->
        QueueRow(
            name = q["name"].orEmpty(),
            target = q["target"].orEmpty(),
            maxLimit = q["max-limit"].orEmpty(),
            limitAt = q["limit-at"].orEmpty(),
            rate = q["rate"].orEmpty(),
            parent = q["parent"].orEmpty(),
            dynamic = q["dynamic"] == "true",
        )
    }

/**
 * Qualité de la ligne en clair : 20 pings vers 1.1.1.1 depuis le routeur
 * (latence + gigue + pertes).
 */
suspend fun SetupEngine.lineQuality(): LineQuality {
    // If ping fails, latency and jitter are null and loss is reported as 100 %.
    val stats = client.pingStats("1.1.1.1", 20).getOrNull()
        ?: return LineQuality(null, null, 100, "le routeur ne joint pas Internet")
    // Jitter is the mean absolute difference between consecutive ping times: 20, 40 and 30 ms give
    // (20 + 10) / 2 = 15. It is null with fewer than two samples.
    val jitter = stats.timesMs.takeIf { it.size >= 2 }
        ?.zipWithNext { a, b -> abs(a - b) }?.average()?.toInt()
    // Loss is checked before jitter, then latency; unknown values count as 0.
    val verdict = when {
        stats.lossPercent >= 10 -> "ligne instable : ${stats.lossPercent} % de pertes (signal radio / fournisseur)"
        (jitter ?: 0) > 60 -> "débit en dents de scie : gigue $jitter ms (saturation ou radio) — activez la régulation"
        (stats.avgMs ?: 0) > 400 -> "latence élevée (${stats.avgMs} ms) : satellite / 4G chargée — la régulation évite qu'elle explose"
        else -> "ligne stable"
    }
    return LineQuality(stats.avgMs, jitter, stats.lossPercent, verdict)
}
