/*
 * Named hotspot accounts seen from the site filter: which categories each one has blocked. An
 * account is a hotspot user marked the way the plans code marks them (the e-mail marker, an
 * "acc-" profile or an "up-acc"/"up-<date>" comment). Its blocked list lives in the comment of its
 * own "acc-<name>" profile, after the "base=<plan> " part the plans code reads, and that profile
 * puts the account's sessions in the address list "jpc-acc-<name>", the scope of its filter rules.
 */
package com.obtelin.ticket.data.accounts

import com.obtelin.setup.ACCOUNT_MARK
import com.obtelin.setup.ACCOUNT_PROFILE_PREFIX
import com.obtelin.setup.PROFILE_KEYS
import com.obtelin.setup.PlanKit
import com.obtelin.ticket.data.filter.SiteFilter
import com.obtelin.ticket.data.security.RouterOps

/** Réglages de filtrage d'un compte : les catégories bloquées. */
data class AccountSpec(val name: String, val blocked: List<String> = emptyList())

/** Un compte nommé du routeur et ses réglages. */
data class NamedAccount(val name: String, val spec: AccountSpec)

/** Lecture et enregistrement du filtrage propre à chaque compte. */
class AccountService(private val ops: RouterOps) {

    /**
     * Les comptes nommés (comme les voit l'écran des comptes), triés par nom. Les catégories
     * bloquées sont celles du commentaire de leur profil qui ont bien leur règle au routeur, plus
     * les règles de blocage à leur nom que le commentaire ne cite pas.
     */
    suspend fun list(): List<NamedAccount> {
        val profiles = ops.list(PROFILE).associateBy { it["name"].orEmpty() }
        val blocks = SiteFilter(ops).rules().filter { it.action == SiteFilter.Action.BLOCK }
        return ops.list(USER).filter { isAccount(it) }.map { u ->
            val name = u["name"]!!
            val noted = blockedIn(profiles[PlanKit.accountProfile(name)]?.get("comment").orEmpty())
            val actual = blocks.filter { it.scope == addressListOf(name) }.map { it.category }
            NamedAccount(name, AccountSpec(name, noted.filter { it in actual } + actual.filterNot { it in noted }))
        }.sortedBy { it.name.lowercase() }
    }

    /**
     * Donne au compte son profil `acc-<nom>` (copié de son forfait s'il n'existe pas), y inscrit les
     * catégories bloquées et la liste `jpc-acc-<nom>`, puis aligne le filtrage : une règle de
     * blocage par catégorie pour ce compte, les autres règles restant en place. Renvoie un résumé.
     */
    suspend fun save(spec: AccountSpec, existing: NamedAccount?): String {
        val name = existing?.name ?: spec.name.trim()
        val blocked = spec.blocked.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        blocked.forEach { SiteFilter.category(it) ?: error("catégorie inconnue : $it") }
        val user = ops.list(USER).firstOrNull { it["name"] == name && isAccount(it) }
            ?: error("compte « $name » introuvable sur le routeur")
        val profiles = ops.list(PROFILE)
        val pname = PlanKit.accountProfile(name)
        val scope = addressListOf(name)
        val own = profiles.firstOrNull { it["name"] == pname }
        var moved = false
        if (own == null) {
            // New own profile: the plan's behaviour is copied, so only the filtering changes.
            val baseName = user["profile"].orEmpty().ifBlank { "default" }
            val base = profiles.firstOrNull { it["name"] == baseName }
            val row = PROFILE_KEYS.mapNotNull { k -> base?.get(k)?.takeIf { it.isNotBlank() }?.let { k to it } }.toMap() +
                mapOf("name" to pname, "address-list" to scope, "comment" to comment("Hotspot compte $name base=$baseName ", blocked))
            ops.add(PROFILE, row)
        } else {
            val row = buildMap {
                put("comment", comment(own["comment"].orEmpty(), blocked))
                if (own["address-list"] != scope) { put("address-list", scope); moved = true }
            }
            ops.set(PROFILE, own[".id"]!!, row)
        }
        if (user["profile"] != pname) {
            ops.set(USER, user[".id"]!!, mapOf("profile" to pname)); moved = true
        }
        // Sessions already open keep their old profile and list until they log in again.
        if (moved) ops.list(ACTIVE).filter { it["user"] == user["name"] }
            .forEach { a -> a[".id"]?.let { runCatching { ops.remove(ACTIVE, it) } } }
        val filter = SiteFilter(ops)
        val others = filter.rules().filterNot { it.scope == scope && (it.action == SiteFilter.Action.BLOCK || it.category in blocked) }
        val tag = filter.save(others + blocked.map { SiteFilter.Rule(it, SiteFilter.Action.BLOCK, "", scope) })
        val labels = blocked.map { SiteFilter.category(it)!!.label }
        return "compte « $name » : " + (if (labels.isEmpty()) "aucune catégorie bloquée" else "bloque ${labels.joinToString(", ")}") + " · $tag"
    }

    companion object {
        private const val USER = "/ip/hotspot/user"
        private const val PROFILE = "/ip/hotspot/user/profile"
        private const val ACTIVE = "/ip/hotspot/active"
        private const val BLOCK_TAG = "ObteLin bloque "

        /** Liste d'adresses des sessions du compte [name] (portée de ses règles). */
        fun addressListOf(name: String): String = "jpc-acc-" + SiteFilter.sanitize(name)

        // Same marks as the accounts screen, default users left out.
        private fun isAccount(u: Map<String, String>): Boolean {
            if (u["name"] == null || u["default"] == "true" || u["name"] == "default-trial") return false
            val note = u["comment"].orEmpty()
            return u["email"] == ACCOUNT_MARK || u["profile"].orEmpty().startsWith(ACCOUNT_PROFILE_PREFIX) || note.startsWith("up-acc") ||
                Regex("""^up-\d{2}\.\d{2}\.\d{2}""").containsMatchIn(note)
        }

        /** Catégories lues dans un commentaire de profil (`… ObteLin bloque video,social`). */
        private fun blockedIn(comment: String): List<String> =
            comment.substringAfter(BLOCK_TAG, "").substringBefore(' ').split(',').filter { it.isNotBlank() }

        /** Le commentaire [old] avec la liste [blocked] à la place de l'ancienne (retirée si vide). */
        private fun comment(old: String, blocked: List<String>): String {
            val kept = old.substringBefore(BLOCK_TAG).trimEnd()
            val rest = old.substringAfter(BLOCK_TAG, "").substringAfter(' ', "").trim()
            return listOf(kept, if (blocked.isEmpty()) "" else BLOCK_TAG + blocked.joinToString(","), rest)
                .filter { it.isNotEmpty() }.joinToString(" ")
        }
    }
}
