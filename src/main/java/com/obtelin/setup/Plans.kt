/*
 * Manages the plans sold on a RouterOS hotspot and its unlimited accounts by reading and writing
 * the hotspot user, user-profile, active and simple-queue tables through the engine's client. A
 * plan is a base profile with an optional FUP profile named with a "-fup" suffix. Saving or
 * deleting a plan rewrites the stored PlanDraft list first, then recomputes the FUP rules from
 * that same list. Accounts are hotspot users carrying one of several marks; a speed or shared-user
 * override gives an account its own profile copied from its base plan, and that profile is removed
 * once no user points to it. Failures that must stop the operation are thrown, while secondary
 * ones become notes appended to the returned summary.
 */
package com.obtelin.setup

import com.obtelin.ticket.data.routeros.RouterOsClient
import com.obtelin.ticket.domain.model.InternetPlan
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/** Préfixe des profils sur mesure créés par l'app (un par compte). */
const val ACCOUNT_PROFILE_PREFIX = "acc-"

/** Marqueur posé dans le champ e-mail des comptes pour les distinguer des tickets. */
const val ACCOUNT_MARK = "compte@hotspot.example"

/**
 * Réglages repris du forfait de base quand un compte reçoit une vitesse
 * particulière : tout le comportement (sessions, timeout, on-login…) reste celui
 * du forfait, seules la vitesse et la limite partagée changent.
 */
internal val PROFILE_KEYS = listOf(
    "idle-timeout", "keepalive-timeout", "status-autorefresh", "shared-users",
    "rate-limit", "add-mac-cookie", "mac-cookie-timeout", "address-list",
    "transparent-proxy", "on-login", "on-logout", "parent-queue",
    "open-status-page", "session-timeout", "address-pool",
    "incoming-filter", "outgoing-filter"
)

/** Résultats par forfait, d'après la clé-profil portée par chaque ticket. */
fun planStats(
    plans: List<PlanDraft>, users: List<HsUser>, active: List<HsActive>
): Map<String, PlanStats> {
    // Names of users with a live session, collected into a set so that each ticket's online check
    // is a lookup rather than a scan of active.
    val online = active.map { it.user }.toSet()
    // Results are keyed by profileName, so if two drafts share a profile name, only the last one
    // is kept; tickets on a plan's FUP profile count toward that plan.
    return plans.associate { p ->
        val mine = users.filter { it.profile == p.profileName || it.profile == p.fupProfile }
        // A ticket in state OTHER counts as running. online only counts this plan's tickets whose
        // name appears among active sessions, and bytes sums their usage.
        p.profileName to PlanStats(
            profile = p.profileName,
            new = mine.count { it.state == UserState.NEW },
            running = mine.count { it.state == UserState.RUNNING || it.state == UserState.OTHER },
            expired = mine.count { it.state == UserState.EXPIRED },
            disabled = mine.count { it.state == UserState.DISABLED },
            online = mine.count { online.contains(it.name) },
            bytes = mine.sumOf { it.bytes },
            price = p.price
        )
    }
}

/** Les forfaits câblés sur le routeur, reliés aux métadonnées de cette app. */
suspend fun SetupEngine.routerPlans(): List<PlanDraft> {
    // Stored metadata is loaded once and matched by profile name. A router profile with no stored
    // draft reaches fromProfile with null, and stored drafts whose profile is gone from the router
    // are left out.
    val stored = PlanDraft.load()
    return hotspotProfiles()
        .filter { PlanKit.sellable(it.name) }
        .map { p -> PlanKit.fromProfile(p, stored.firstOrNull { it.profileName == p.name }) }
}

/**
 * Pose un profil de forfait sur le routeur, avec son expiration ou son marqueur
 * de pause. Retourne un message d'erreur, ou null.
 */
private suspend fun SetupEngine.installPlanProfile(p: PlanDraft, plan: InternetPlan): String? {
    // onFailure returns the message from this function at once, so getOrThrow only runs on success
    // and yields the profile reference.
    val profile = client.upsertHotspotProfile(plan)
        .onFailure { return "${plan.name} : ${it.message}" }
        .getOrThrow()
    // The price is cut to a whole number, so 1500.75 becomes "1500", and the same string fills two
    // arguments below.
    val price = p.price.toLong().toString()
    // A paused plan gets no router expiry; any exception while setting its on-login marker comes
    // back as a "type" message.
    if (p.kind == PlanKind.PAUSED) {
        // Forfait en pause : pas d'expiration, un marqueur est posé au login.
        return runCatching {
            setProfileOnLogin(profile, AccessKit.pausedMarker(plan.effectiveValidity(), price))
        }.exceptionOrNull()?.let { "type : ${it.message}" }
    }
    // The boolean after lockUser is true only for plans ending with NOTICE; a failed Result turns
    // into an "expiration" message.
    return client.enableRouterExpiry(
        profile,
        plan.effectiveValidity(),
        price,
        price,
        plan.lockUser,
        p.end == PlanEnd.NOTICE,
        7
    ).exceptionOrNull()?.let { "expiration : ${it.message}" }
}

/**
 * Crée ou modifie un forfait : pose son profil (et celui du FUP s'il y en a un),
 * puis garde la trace des réglages côté gestionnaire. [previous] = ancien nom
 * du profil quand l'opérateur en change l'identité.
 */
suspend fun SetupEngine.savePlan(p: PlanDraft, previous: String?, currency: String): String {
    // Validation comes before any router call, so an invalid draft changes nothing.
    PlanKit.validate(p)
    // Snapshot of the plans before this save; it is reused at the end to build the merged list.
    val all = routerPlans()
    // A clash with previous is allowed, so a plan can keep its own name. Renaming "day" to "week"
    // fails if a "week" plan already exists.
    if (all.any { it.profileName == p.profileName && it.profileName != previous }) {
        throw IllegalArgumentException("un forfait « ${p.profileName} » existe déjà")
    }
    val notes = mutableListOf<String>()
    // A failure on the main profile throws through error() and aborts before the FUP profile, the
    // metadata or the rules are touched; FUP failures below only add notes.
    installPlanProfile(p, p.toPlan(currency))?.let { error(it) }
    if (p.hasFup) {
        // Profil du palier FUP.
        installPlanProfile(p, p.toFupPlan(currency))?.let { notes.add("FUP : $it") }
    } else {
        // Plus de FUP : son profil disparaît, s'il n'a pas de tickets.
        val profiles = client.listTable("/ip/hotspot/user/profile").getOrDefault(emptyList())
        // The FUP profile is looked up by name and removed only when no hotspot user is still on
        // it; the result of removeRow is not checked.
        val fup = profiles.firstOrNull { it["name"] == p.fupProfile }?.get(".id")
        if (fup != null && hotspotUsers().none { it.profile == p.fupProfile }) {
            client.removeRow("/ip/hotspot/user/profile", fup)
        }
    }
    // The old profile and its "-fup" twin are removed together only when no user references either
    // of them; otherwise both stay and a note says so.
    if (previous != null && previous != p.profileName) {
        // Un ancien nom reste occupé par ses tickets : on le garde plutôt que de le casser.
        val users = hotspotUsers()
        if (users.any { it.profile == previous || it.profile == "$previous-fup" }) {
            notes.add("ancien profil « $previous » gardé (des tickets l'utilisent)")
        } else {
            client.listTable("/ip/hotspot/user/profile").getOrDefault(emptyList())
                .filter { it["name"] == previous || it["name"] == "$previous-fup" }
                .forEach { r -> r[".id"]?.let { client.removeRow("/ip/hotspot/user/profile", it) } }
        }
    }
    // Both the new name and previous are dropped before p is appended, so a rename leaves a single
    // draft for the plan.
    val merged = all.filter { it.profileName != p.profileName && it.profileName != previous } + p
    // Saved before installFup, so the rules are built from exactly the list that was stored.
    PlanDraft.save(merged)
    // Règles FUP recalculées pour l'ensemble des forfaits enregistrés.
    runCatching { installFup(AccessKit.fupRules(merged)) }
        .onFailure { notes.add("FUP : ${it.message}") }
    // Plafond de la ligne : réappliqué seulement s'il est déjà en place.
    val hasTotal = client.listTable("/queue/simple").getOrDefault(emptyList())
        .any { it["name"] == "jpc-total" }
    // The line cap is reapplied only when the jpc-total queue exists and downMbps is positive; a
    // failure here adds a note.
    if (hasTotal && LinePlan.load().downMbps > 0) runCatching { applyLinePlan(LinePlan.load()) }
        .onFailure { notes.add("plafond de la ligne : ${it.message}") }
    return "« ${p.name} » enregistré (${p.summary(currency)})" +
        if (notes.isNotEmpty()) " · ${notes.joinToString(" · ")}" else ""
}

/**
 * Supprime un forfait et son profil. [withTickets] = true supprime aussi les
 * tickets attachés ; sinon l'opération est refusée s'il y en a.
 */
suspend fun SetupEngine.deletePlan(profile: String, withTickets: Boolean): String {
    // Tickets on the plan's profile and on its "-fup" profile both count as attached.
    val attached = hotspotUsers().filter { it.profile == profile || it.profile == "$profile-fup" }
    // Without withTickets, a single attached ticket rejects the deletion before anything is
    // removed.
    if (!withTickets && attached.isNotEmpty()) {
        throw IllegalArgumentException("${attached.size} ticket(s) utilisent ce forfait")
    }
    // The tickets are removed first, so none of the listed users still points to the profiles when
    // those are removed.
    if (withTickets) removeUsers(attached.map { it.id })
    // Unlike in savePlan, a failed profile removal throws here through getOrThrow, which leaves
    // the stored metadata unchanged.
    client.listTable("/ip/hotspot/user/profile").getOrDefault(emptyList())
        .filter { it["name"] == profile || it["name"] == "$profile-fup" }
        .forEach { row -> row[".id"]?.let { client.removeRow("/ip/hotspot/user/profile", it).getOrThrow() } }
    // The stored list is rebuilt from what the router now holds, which drops the deleted plan and
    // any draft whose profile no longer exists.
    val left = routerPlans()
    PlanDraft.save(left)
    // A failure to reinstall the FUP rules is reported at the end of the message.
    val fup = runCatching { installFup(AccessKit.fupRules(left)) }.exceptionOrNull()
        ?.let { " · FUP : ${it.message}" }.orEmpty()
    return "forfait supprimé" + (if (withTickets && attached.isNotEmpty()) " avec ${attached.size} ticket(s)" else "") + fup
}

/** Les comptes illimités du routeur (nom stable, temps/volume optionnels). */
suspend fun SetupEngine.accounts(): List<HsAccount> {
    // Profiles are indexed by name for the rate, shared and base-plan lookups; a profile without a
    // name is keyed under "".
    val profiles = client.listTable("/ip/hotspot/user/profile").getOrDefault(emptyList())
        .associateBy { it["name"].orEmpty() }
    // Default users and default-trial are excluded. A user is an account if any mark matches: the
    // email marker, a profile with the account prefix, a comment starting with "up-acc", or "up-"
    // followed by a date stamp such as "up-01.02.03".
    return client.listTable("/ip/hotspot/user").getOrDefault(emptyList())
        .filter { it["name"] != null && it["default"] != "true" && it["name"] != "default-trial" }
        .filter { u ->
            val note = u["comment"].orEmpty()
            u["email"] == ACCOUNT_MARK ||
                u["profile"].orEmpty().startsWith(ACCOUNT_PROFILE_PREFIX) ||
                note.startsWith("up-acc") ||
                Regex("""^up-\d{2}\.\d{2}\.\d{2}""").containsMatchIn(note)
        }
        .map { u ->
            val (state, exp) = TicketKit.state(u["comment"].orEmpty(), u["disabled"] == "true")
            val profileName = u["profile"].orEmpty()
            val profile = profiles[profileName]
            // Profil sur mesure : le forfait de base est inscrit dans son commentaire.
            val basePlan = if (profileName.startsWith(ACCOUNT_PROFILE_PREFIX))
                // Takes the text after "base=" up to the next space, so "Hotspot compte bob
                // base=day " yields "day". Without the marker, the result is "" and plan falls
                // back to the profile name.
                profile?.get("comment")?.substringAfter("base=", "")?.substringBefore(' ')
            else null
            // usedBytes adds bytes-in and bytes-out, a byte limit of 0 becomes null, and a zero
            // MAC reads as blank.
            HsAccount(
                id = u[".id"].orEmpty(),
                name = u["name"]!!,
                password = u["password"].orEmpty(),
                profile = profileName,
                plan = basePlan?.takeIf { it.isNotBlank() } ?: profileName,
                comment = u["comment"].orEmpty(),
                uptime = u["uptime"].orEmpty(),
                uptimeMinutes = PlanKit.parseValidity(u["uptime"]) ?: 0L,
                limitUptime = PlanKit.parseValidity(u["limit-uptime"]),
                bytes = (u["bytes-in"]?.toLongOrNull() ?: 0L) + (u["bytes-out"]?.toLongOrNull() ?: 0L),
                limitBytes = u["limit-bytes-total"]?.toLongOrNull()?.takeIf { it > 0 },
                mac = u["mac-address"].orEmpty().takeIf { it.isNotBlank() && it != "00:00:00:00:00:00" }
                    .orEmpty(),
                disabled = u["disabled"] == "true",
                state = state,
                expires = exp,
                rate = profile?.get("rate-limit").orEmpty(),
                shared = profile?.get("shared-users").orEmpty()
            )
        }
        .sortedBy { it.name.lowercase() }
}

/**
 * Crée ou met à jour le profil sur mesure d'un compte : réglages du forfait de
 * base, avec la vitesse et la limite partagée voulues. Retourne le nom du profil.
 */
private suspend fun SetupEngine.accountProfile(a: AccountDraft): String {
    val profiles = client.listTable("/ip/hotspot/user/profile").getOrDefault(emptyList())
    // The base plan has to exist on the router; otherwise error() throws before anything is
    // written.
    val base = profiles.firstOrNull { it["name"] == a.plan }
        ?: error("forfait « ${a.plan} » introuvable sur le routeur")
    val name = PlanKit.accountProfile(a.name)
    // Copies only the PROFILE_KEYS settings that are non-blank on the base profile, so the account
    // profile behaves like its plan.
    val row = PROFILE_KEYS.mapNotNull { k -> base[k]?.takeIf { it.isNotBlank() }?.let { k to it } }
        .toMap().toMutableMap()
    // The rate override replaces the copied rate-limit.
    if (a.rate.isNotBlank()) row["rate-limit"] = a.rate.trim()
    // shared is clamped to 1..50, so 0 becomes 1 and 80 becomes 50.
    a.shared?.let { row["shared-users"] = it.coerceIn(1, 50).toString() }
    // The trailing space ends the base= value, which accounts() reads back by cutting at the first
    // space.
    row["comment"] = "Hotspot compte ${a.name} base=${a.plan} "
    val existing = profiles.firstOrNull { it["name"] == name }?.get(".id")
    // A new profile is added with its name. An existing one is updated in place and keeps its id,
    // so users already on it follow the change.
    if (existing == null) {
        client.addRow("/ip/hotspot/user/profile", row + ("name" to name)).getOrThrow()
    } else {
        client.setRow("/ip/hotspot/user/profile", existing, row).getOrThrow()
    }
    return name
}

/** Supprime le profil sur mesure du compte s'il ne sert plus à personne. */
private suspend fun SetupEngine.dropAccountProfile(user: String) {
    val name = PlanKit.accountProfile(user)
    // Returns early while any user still uses the profile; a missing profile is a no-op, and the
    // removeRow result is not checked.
    if (hotspotUsers().any { it.profile == name }) return // encore utilisé
    val id = client.listTable("/ip/hotspot/user/profile").getOrDefault(emptyList())
        .firstOrNull { it["name"] == name }?.get(".id") ?: return
    client.removeRow("/ip/hotspot/user/profile", id)
}

/** Crée ou modifie un compte. Retourne un résumé lisible. */
suspend fun SetupEngine.saveAccount(a: AccountDraft, existing: HsAccount?): String {
    // The trimmed name is used everywhere below, including in the copy passed to accountProfile.
    val name = a.name.trim()
    // Le nom sert d'identifiant de connexion : pas d'espaces, pas d'accents.
    if (!Regex("^[A-Za-z0-9._@-]{2,40}$").matches(name)) {
        throw IllegalArgumentException("identifiant invalide (lettres, chiffres, . _ - @)")
    }
    if (a.plan.isBlank()) throw IllegalArgumentException("choisissez un forfait de base")
    if (!PlanDraft.validRate(a.rate)) {
        throw IllegalArgumentException("vitesse invalide : ${a.rate} (ex. 1M/2M)")
    }
    if (a.mac.isNotBlank() && !AccessKit.validMac(a.mac)) {
        throw IllegalArgumentException("adresse MAC invalide")
    }
    // Deux comptes ne peuvent pas porter le même nom.
    val others = client.listTable("/ip/hotspot/user").getOrDefault(emptyList())
    // The check covers every hotspot user, tickets included, and skips the row with the same id,
    // so an edit may keep its own name.
    if (others.any { it["name"] == name && it[".id"] != existing?.id }) {
        throw IllegalArgumentException("« $name » existe déjà")
    }
    // Vitesse saisie : un profil propre au compte ; sinon le forfait de base.
    val profile = if (a.rate.isNotBlank() || a.shared != null) accountProfile(a.copy(name = name))
    else a.plan
    // When a limit is unset or not positive, it is written as "0". dataMb becomes bytes, so 100
    // gives 104857600. A MAC such as aa-bb-cc-dd-ee-ff becomes AA:BB:CC:DD:EE:FF, and a blank MAC
    // is written as all zeros.
    val row = mutableMapOf(
        "name" to name,
        "password" to a.password,
        "profile" to profile,
        "email" to ACCOUNT_MARK, // marqueur : ne jamais confondre avec un vrai ticket
        "limit-uptime" to (a.uptimeMinutes?.takeIf { it > 0 }?.let { RouterOsClient.formatDuration(it) } ?: "0"),
        "limit-bytes-total" to (a.dataMb?.takeIf { it > 0 }?.let { it * 1024 * 1024 }?.toString() ?: "0"),
        "mac-address" to (a.mac.trim().uppercase().replace('-', ':').ifBlank { "00:00:00:00:00:00" })
    )
    // Le commentaire porte la date de création : on ne l'écrase jamais.
    if (existing == null) row["comment"] =
        "up-acc-" + LocalDate.now().format(DateTimeFormatter.ofPattern("MM.dd.yy")) +
        "-" + a.note.replace(Regex("[^A-Za-z0-9 _.-]"), "").take(30)
    // Only a new row gets a comment: "up-acc-", today's date as MM.dd.yy, then the note cut to 30
    // characters after removing every other character; setRow on an edit leaves the old comment in
    // place.
    if (existing == null) {
        client.addRow("/ip/hotspot/user", row).getOrThrow()
    } else {
        // setRow throws on failure before the old profile is dropped or any session is cut.
        client.setRow("/ip/hotspot/user", existing.id, row).getOrThrow()
        // Renommé : on retire son ancien profil sur mesure.
        if (existing.name != name && existing.custom) dropAccountProfile(existing.name)
        // Ses sessions en cours sont coupées pour appliquer les nouveaux réglages.
        client.listTable("/ip/hotspot/active").getOrDefault(emptyList())
            .filter { it["user"] == existing.name }
            .forEach { r -> r[".id"]?.let { client.removeRow("/ip/hotspot/active", it) } }
    }
    // Plus de vitesse saisie : le profil sur mesure n'a plus lieu d'être.
    if (a.rate.isBlank() && a.shared == null) dropAccountProfile(name)
    // The summary lists the speed, plus time, volume and MAC only when they were given.
    val bits = buildList {
        add("compte « $name » ${if (existing == null) "créé" else "modifié"}")
        add("vitesse ${if (a.rate.isBlank()) "du forfait" else a.rate}")
        a.uptimeMinutes?.let { add("temps ${PlanDraft.duration(it)}") }
        a.dataMb?.let { add("volume ${PlanDraft.mb(it)}") }
        if (a.mac.isNotBlank()) add("lié à ${a.mac}")
    }
    return bits.joinToString(" · ")
}

/** Supprime un compte, ses sessions actives et son profil sur mesure. */
suspend fun SetupEngine.deleteAccount(a: HsAccount) {
    // Sessions are closed first, then the user row is removed, which throws on failure, and only
    // then the custom profile is dropped.
    client.listTable("/ip/hotspot/active").getOrDefault(emptyList())
        .filter { it["user"] == a.name }
        .forEach { r -> r[".id"]?.let { client.removeRow("/ip/hotspot/active", it) } }
    client.removeRow("/ip/hotspot/user", a.id).getOrThrow()
    if (a.custom) dropAccountProfile(a.name)
}

/** Remet à zéro les compteurs d'un compte. */
suspend fun SetupEngine.resetAccount(a: HsAccount) {
    // Sends the reset-counters command for this user id and throws if the router rejects it.
    client.call("/ip/hotspot/user/reset-counters", mapOf(".id" to a.id)).getOrThrow()
}

/** Change la vitesse d'un compte sans toucher au reste de ses réglages. */
suspend fun SetupEngine.setAccountSpeed(a: HsAccount, rate: String): String =
    saveAccount(
        AccountDraft(a.name, a.password, a.plan, rate, a.limitUptime,
            a.limitBytes?.let { it / (1024 * 1024) }, a.shared.toIntOrNull().takeIf { a.custom }, a.mac),
        a
    )
