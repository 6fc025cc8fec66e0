/*
 * The site filter: categories of web sites blocked or slowed down on the router, for everyone or
 * for one address list (a plan's or an account's). Every row it writes carries a comment starting
 * with "ObteLin filtre ", and the rules are read back from the comments of the filter and mangle
 * rows, so the router alone holds the state. Saving first removes every tagged row, then rewrites
 * the whole list: one FQDN address-list entry per domain of each used category, a forward drop
 * placed first for a block, a connection mark, a packet mark and a simple queue for a slow-down.
 * Fasttrack is switched off while a rule targets everyone, and back on otherwise.
 */
package com.obtelin.ticket.data.filter

import com.obtelin.ticket.data.security.RouterOps
import com.obtelin.ticket.data.security.firstStatic

/** Filtrage de sites par catégorie (blocage ou ralentissement) sur le routeur. */
class SiteFilter(private val ops: RouterOps) {
    /** Bloquer la catégorie, ou la ralentir à un débit donné. */
    enum class Action { BLOCK, SLOW }

    /** Une règle : [rate] n'a de sens que pour [Action.SLOW] ; [scope] = liste d'adresses, ou `*` pour tous. */
    data class Rule(val category: String, val action: Action, val rate: String, val scope: String)

    /** Une catégorie de sites : identifiant, libellé affiché et domaines. */
    data class Category(val id: String, val label: String, val domains: List<String>)

    /** Les règles en place, relues des commentaires des lignes du routeur. */
    suspend fun rules(): List<Rule> = listOf(FILTER, MANGLE).flatMap { menu ->
        ops.list(menu).filter { it["dynamic"] != "true" }.mapNotNull { r -> parse(r["comment"].orEmpty()) }
    }.distinct()

    /** Aligne le routeur sur exactement [list] ; renvoie un résumé. */
    suspend fun save(list: List<Rule>): String {
        val wanted = list.distinct()
        // Everything is checked before the first row is touched.
        wanted.forEach { r ->
            category(r.category) ?: error("catégorie inconnue : ${r.category}")
            require(r.scope == ALL || SCOPE.matches(r.scope)) { "portée invalide : ${r.scope}" }
            if (r.action == Action.SLOW) require(r.rate.isNotBlank() && RATE.matches(r.rate.trim())) {
                "débit invalide : « ${r.rate} » (ex. 1M/1M)"
            }
        }
        clear()
        wanted.map { it.category }.distinct().forEach { id ->
            category(id)!!.domains.forEach { d ->
                // A domain the router refuses (or already holds in that list) does not stop the rest.
                runCatching { ops.add(ADDRESS_LIST, mapOf("list" to listName(id), "address" to d, "comment" to "${TAG}liste $id")) }
            }
        }
        val before = ops.firstStatic(FILTER)
        wanted.filter { it.action == Action.BLOCK }.forEach { r ->
            ops.add(FILTER, buildMap {
                put("chain", "forward"); put("action", "drop"); put("dst-address-list", listName(r.category))
                if (r.scope != ALL) put("src-address-list", r.scope)
                put("comment", encode(r))
                before?.let { put("place-before", it) }
            })
        }
        val queueBefore = ops.firstStatic(QUEUE)
        wanted.filter { it.action == Action.SLOW }.forEach { r ->
            val mark = slowName(r)
            ops.add(MANGLE, buildMap {
                put("chain", "forward"); put("action", "mark-connection"); put("connection-mark", "no-mark")
                put("dst-address-list", listName(r.category))
                if (r.scope != ALL) put("src-address-list", r.scope)
                put("new-connection-mark", mark); put("passthrough", "yes"); put("comment", encode(r))
            })
            ops.add(MANGLE, mapOf("chain" to "forward", "action" to "mark-packet", "connection-mark" to mark,
                "new-packet-mark" to mark, "passthrough" to "no", "comment" to "${TAG}paquets ${r.category} ${r.scope}"))
            ops.add(QUEUE, buildMap {
                put("name", mark); put("target", "0.0.0.0/0"); put("packet-marks", mark); put("max-limit", r.rate.trim())
                put("comment", "${TAG}file ${r.category} ${r.scope}")
                queueBefore?.let { put("place-before", it) }
            })
        }
        val fast = setFasttrack(enabled = wanted.none { it.scope == ALL })
        return "${wanted.size} règle(s) de filtrage appliquée(s)" + fast
    }

    /** Retire toutes les règles de filtrage (et rétablit le fasttrack). */
    suspend fun removeAll(): String {
        val n = rules().size
        save(emptyList())
        return "filtrage retiré ($n règle(s) supprimée(s))"
    }

    /**
     * Fait inscrire les clients du forfait [profile] dans la liste `jpc-plan-<profil>` (champ
     * `address-list` du profil hotspot, et de son palier `-fup` s'il existe) ; renvoie ce nom.
     */
    suspend fun scopeForPlan(profile: String): String {
        val profiles = ops.list(USER_PROFILE)
        val row = profiles.firstOrNull { it["name"] == profile } ?: error("forfait « $profile » introuvable sur le routeur")
        val name = "jpc-plan-" + sanitize(profile)
        (listOf(row) + profiles.filter { it["name"] == "$profile-fup" }).forEach { p ->
            if (p["address-list"] != name) ops.set(USER_PROFILE, p[".id"]!!, mapOf("address-list" to name))
        }
        return name
    }

    /** Supprime toutes les lignes marquées (jamais les dynamiques, que le routeur gère). */
    private suspend fun clear() {
        listOf(FILTER, MANGLE, QUEUE, ADDRESS_LIST).forEach { menu ->
            ops.list(menu).filter { it["comment"].orEmpty().startsWith(TAG) && it["dynamic"] != "true" }
                .forEach { r -> r[".id"]?.let { ops.remove(menu, it) } }
        }
    }

    /** Active ou désactive les règles fasttrack ; renvoie une note si quelque chose a changé. */
    internal suspend fun setFasttrack(enabled: Boolean): String {
        val rows = ops.list(FILTER).filter { it["action"] == "fasttrack-connection" && it["dynamic"] != "true" }
            .filter { (it["disabled"] == "true") == enabled }
        rows.forEach { r -> ops.set(FILTER, r[".id"]!!, mapOf("disabled" to if (enabled) "no" else "yes")) }
        return when {
            rows.isEmpty() -> ""
            enabled -> " · fasttrack réactivé"
            else -> " · fasttrack suspendu"
        }
    }

    companion object {
        /** Préfixe des commentaires posés par le filtrage. */
        const val TAG = "ObteLin filtre "
        /** Portée « tout le monde ». */
        const val ALL = "*"

        private const val FILTER = "/ip/firewall/filter"
        private const val MANGLE = "/ip/firewall/mangle"
        private const val QUEUE = "/queue/simple"
        private const val ADDRESS_LIST = "/ip/firewall/address-list"
        private const val USER_PROFILE = "/ip/hotspot/user/profile"
        private val RATE = Regex("""^\d+[kKmMgG]?(/\d+[kKmMgG]?)?$""")
        private val SCOPE = Regex("""^[A-Za-z0-9._-]+$""")

        /** Les catégories proposées. */
        val CATEGORIES: List<Category> = listOf(
            Category("video", "Vidéo en ligne", listOf("youtube.com", "www.youtube.com", "googlevideo.com", "ytimg.com",
                "netflix.com", "nflxvideo.net", "tiktok.com", "tiktokcdn.com", "dailymotion.com", "primevideo.com", "twitch.tv")),
            Category("social", "Réseaux sociaux", listOf("facebook.com", "www.facebook.com", "fbcdn.net", "instagram.com",
                "cdninstagram.com", "whatsapp.net", "snapchat.com", "x.com", "twitter.com")),
            Category("games", "Jeux en ligne", listOf("roblox.com", "epicgames.com", "fortnite.com", "steampowered.com",
                "ea.com", "playstation.net", "xboxlive.com", "supercell.com", "garena.com")),
            Category("adult", "Contenus pour adultes", listOf("pornhub.com", "xvideos.com", "xnxx.com", "xhamster.com",
                "redtube.com", "youporn.com", "onlyfans.com")),
            Category("downloads", "Téléchargements et mises à jour", listOf("windowsupdate.com", "download.windowsupdate.com",
                "delivery.mp.microsoft.com", "dl.google.com", "steamcontent.com", "swcdn.apple.com", "updates.cdn-apple.com",
                "mega.nz", "mediafire.com")),
            Category("streaming", "Musique en ligne", listOf("spotify.com", "scdn.co", "deezer.com", "soundcloud.com",
                "boomplay.com", "audiomack.com")),
        )

        /** La catégorie [id], ou null. */
        fun category(id: String): Category? = CATEGORIES.firstOrNull { it.id == id }

        /** Nom de la liste d'adresses de la catégorie [id]. */
        fun listName(id: String): String = "jpc-cat-$id"

        /** Nom sûr pour RouterOS (liste, marque, file). */
        fun sanitize(s: String): String = s.trim().replace(Regex("[^A-Za-z0-9._-]+"), "-").trim('-').take(40).ifBlank { "x" }

        /** Nom de la marque et de la file d'un ralentissement. */
        fun slowName(r: Rule): String = "jpc-slow-${r.category}-" + if (r.scope == ALL) "tous" else sanitize(r.scope)

        /** Commentaire d'une règle : `ObteLin filtre <catégorie> <action> <débit|-> <portée>`. */
        fun encode(r: Rule): String = "$TAG${r.category} ${r.action} ${r.rate.trim().ifBlank { "-" }} ${r.scope}"

        /** La règle d'un commentaire [encode], ou null (autre ligne marquée, catégorie inconnue). */
        fun parse(comment: String): Rule? {
            if (!comment.startsWith(TAG)) return null
            val f = comment.removePrefix(TAG).trim().split(' ')
            if (f.size != 4 || category(f[0]) == null) return null
            val action = runCatching { Action.valueOf(f[1]) }.getOrNull() ?: return null
            return Rule(f[0], action, if (action == Action.SLOW && f[2] != "-") f[2] else "", f[3])
        }
    }
}
