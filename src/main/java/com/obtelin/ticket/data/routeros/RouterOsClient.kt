/*
 * The RouterOS API client: sentences of length-prefixed words over a socket (TLS for api-ssl),
 * replies read up to !done, with !re rows collected and !trap turned into a failed Result. connect
 * opens the socket; the plain login is sent before the first command, so a refused login comes
 * back as that command's failure. One command runs at a time on a connection.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.InternetPlan
import com.obtelin.ticket.domain.model.RouterConfig
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Client de l'API RouterOS (port 8728, ou 8729 en TLS). */
open class RouterOsClient {
    /** Une phrase de réponse : son mot de tête (`!re`, `!done`, `!trap`…) et ses attributs. */
    private class Reply(val head: String, val attrs: Map<String, String>)

    private var cfg: RouterConfig? = null
    private var socket: Socket? = null
    private var input: InputStream? = null
    private var output: OutputStream? = null
    private var loggedIn = false
    private val lock = Mutex()

    /** Ouvre la connexion au routeur de [cfg] (la session précédente est fermée). */
    open suspend fun connect(cfg: RouterConfig) {
        disconnect()
        this.cfg = cfg
        lock.withLock { withContext(Dispatchers.IO) { open(cfg) } }
    }

    private fun open(c: RouterConfig) {
        val raw = Socket().apply { connect(InetSocketAddress(c.apiHost, c.apiPort), 8_000); soTimeout = 20_000 }
        val s = if (!c.useTls) raw else {
            // api-ssl présente un certificat auto-signé : on chiffre sans vérifier l'émetteur.
            val trustAll = object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
                override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
                override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
            }
            val ctx = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustAll), SecureRandom()) }
            ctx.socketFactory.createSocket(raw, c.apiHost, c.apiPort, true)
        }
        socket = s; input = BufferedInputStream(s.getInputStream()); output = s.getOutputStream(); loggedIn = false
    }

    /** Ferme la session (sans erreur si rien n'est ouvert). */
    open fun disconnect() {
        runCatching { socket?.close() }
        socket = null; input = null; output = null; loggedIn = false
    }

    /** Envoie une commande et lit ses réponses jusqu'à `!done`. */
    private suspend fun exec(words: List<String>): Result<List<Reply>> = lock.withLock {
        withContext(Dispatchers.IO) {
            runCatching {
                session()
                talk(words)
            }.onFailure { if (it !is RouterOsException) disconnect() }
        }
    }

    /** Ouvre la connexion et s'identifie si ce n'est pas déjà fait. */
    private fun session() {
        val c = cfg ?: error("non connecté au routeur")
        if (socket == null) open(c)
        if (!loggedIn) {
            talk(listOf("/login", "=name=${c.username}", "=password=${c.password}"))
            loggedIn = true
        }
    }

    private fun send(sentences: List<List<String>>) {
        val out = output ?: error("non connecté au routeur")
        val buf = ByteArrayOutputStream()
        sentences.forEach { words -> (words + "").forEach { w -> w.toByteArray().let { buf.write(encodeLength(it.size)); buf.write(it) } } }
        out.write(buf.toByteArray()); out.flush()
    }

    private fun talk(words: List<String>): List<Reply> {
        send(listOf(words))
        val replies = ArrayList<Reply>()
        var trap: String? = null
        while (true) {
            val r = readSentence()
            when (r.head) {
                "!re" -> replies += r
                "!trap" -> trap = trap ?: r.attrs["message"].orEmpty()
                "!fatal" -> { disconnect(); throw RouterOsException(r.attrs["message"] ?: "session fermée par le routeur") }
                "!done" -> {
                    if (trap != null) throw RouterOsException(trap)
                    return replies + r
                }
            }
        }
    }

    private fun readSentence(): Reply {
        val inp = input ?: error("non connecté au routeur")
        var head = ""
        val attrs = LinkedHashMap<String, String>()
        while (true) {
            val w = readWord(inp)
            if (w.isEmpty()) return Reply(head, attrs)
            when {
                head.isEmpty() && w.startsWith("!") -> head = w
                w.startsWith("=") -> { val i = w.indexOf('=', 1); if (i > 0) attrs[w.substring(1, i)] = w.substring(i + 1) }
                w.startsWith(".tag=") -> attrs[".tag"] = w.substring(5)
                head == "!fatal" -> attrs["message"] = w
            }
        }
    }

    private fun readWord(inp: InputStream): String {
        fun b(): Int = inp.read().also { if (it < 0) throw EOFException("connexion fermée par le routeur") }
        val first = b()
        val len = when {
            first and 0x80 == 0 -> first
            first and 0xC0 == 0x80 -> (first and 0x3F shl 8) or b()
            first and 0xE0 == 0xC0 -> (first and 0x1F shl 16) or (b() shl 8) or b()
            first and 0xF0 == 0xE0 -> (first and 0x0F shl 24) or (b() shl 16) or (b() shl 8) or b()
            else -> (b() shl 24) or (b() shl 16) or (b() shl 8) or b()
        }
        val bytes = inp.readNBytes(len)
        if (bytes.size < len) throw EOFException("connexion fermée par le routeur")
        return bytes.decodeToString()
    }

    private fun params(p: Map<String, String>) = p.map { (k, v) -> "=$k=$v" }

    /** Toutes les lignes d'un menu (`/ip/address`…). */
    open suspend fun listTable(path: String, query: Map<String, String> = emptyMap()): Result<List<Map<String, String>>> =
        exec(listOf("$path/print") + query.map { (k, v) -> "?$k=$v" }).map { r -> r.filter { it.head == "!re" }.map { it.attrs } }

    /** Ajoute une ligne ; renvoie son identifiant (`*1A`). */
    open suspend fun addRow(path: String, row: Map<String, String>): Result<String> =
        exec(listOf("$path/add") + params(row)).map { r -> r.last().attrs["ret"].orEmpty() }

    open suspend fun setRow(path: String, id: String, row: Map<String, String>): Result<Unit> =
        exec(listOf("$path/set", "=.id=$id") + params(row)).map { }

    open suspend fun removeRow(path: String, id: String): Result<Unit> =
        exec(listOf("$path/remove", "=.id=$id")).map { }

    /**
     * Ajoute [rows] en un seul envoi (une phrase étiquetée par ligne) ; un résultat par ligne, dans
     * l'ordre : `!done` → Ok, `!trap` → Failed, pas de réponse (coupure, délai) → Unknown.
     */
    open suspend fun addRowsBatch(path: String, rows: List<Map<String, String>>): Result<List<BatchWriteResult>> = lock.withLock {
        withContext(Dispatchers.IO) {
            runCatching {
                session()
                send(rows.mapIndexed { i, row -> listOf("$path/add") + params(row) + ".tag=$i" })
                val res = arrayOfNulls<BatchWriteResult>(rows.size)
                val traps = HashMap<Int, String>()
                runCatching {
                    while (res.any { it == null }) {
                        val r = readSentence()
                        if (r.head == "!fatal") error(r.attrs["message"] ?: "session fermée par le routeur")
                        val i = r.attrs[".tag"]?.toIntOrNull()?.takeIf { it in rows.indices } ?: continue
                        if (r.head == "!trap") traps[i] = r.attrs["message"].orEmpty()
                        if (r.head == "!done") res[i] = traps[i]?.let { BatchWriteResult.Failed(it) } ?: BatchWriteResult.Ok
                    }
                }.onFailure { disconnect() }
                res.map { it ?: BatchWriteResult.Unknown }
            }.onFailure { if (it !is RouterOsException) disconnect() }
        }
    }

    /** Fuseau de l'horloge et client NTP (activé, avec ces serveurs). */
    open suspend fun setClock(tz: String, ntpServers: String): Result<Unit> =
        call("/system/clock/set", mapOf("time-zone-name" to tz)).mapCatching {
            call("/system/ntp/client/set", mapOf("enabled" to "yes", "servers" to ntpServers)).getOrThrow()
        }.map { }

    /** [count] pings du routeur vers [host] (/ping) : envoyés, reçus, pertes et temps. */
    open suspend fun pingStats(host: String, count: Int): Result<PingStats> =
        call("/ping", mapOf("address" to host, "count" to count.toString())).map { rows ->
            // "12ms345us" → 12 ; "1s2ms" → 1002 ; les échos sans `time` sont perdus.
            fun ms(t: String) = Regex("""(\d+)(ms|us|s)""").findAll(t).sumOf { m ->
                val n = m.groupValues[1].toInt()
                when (m.groupValues[2]) { "s" -> n * 1000; "ms" -> n; else -> 0 }
            }
            val times = rows.mapNotNull { r -> r["time"]?.let(::ms) }
            val last = rows.lastOrNull().orEmpty()
            val sent = last["sent"]?.toIntOrNull() ?: rows.size
            val received = last["received"]?.toIntOrNull() ?: times.size
            PingStats(sent, received, last["packet-loss"]?.toIntOrNull() ?: if (sent == 0) 100 else (sent - received) * 100 / sent,
                times.minOrNull(), times.takeIf { it.isNotEmpty() }?.average()?.toInt(), times)
        }

    /** Crée ou met à jour le profil utilisateur hotspot du forfait (débit, appareils) ; rend son nom. */
    open suspend fun upsertHotspotProfile(plan: InternetPlan): Result<String> = runCatching {
        val row = buildMap {
            put("rate-limit", plan.pppoeRateLimit.orEmpty())
            put("shared-users", plan.sharedUsers.toString())
        }
        val id = listTable("/ip/hotspot/user/profile").getOrThrow().firstOrNull { it["name"] == plan.profile }?.get(".id")
        if (id != null) setRow("/ip/hotspot/user/profile", id, row).getOrThrow()
        else addRow("/ip/hotspot/user/profile", row + ("name" to plan.profile)).getOrThrow()
        plan.profile
    }

    /**
     * Expiration gérée par le routeur pour le profil [profile] : au premier login, le script
     * on-login écrit la date de fin (« yyyy-MM-dd HH:mm:ss », maintenant + [validity]) en tête du
     * commentaire de l'utilisateur ; il porte le marqueur lu par l'application (mode, prix,
     * validité, prix de vente, verrouillage, [days]) et l'étiquette jpc-v5. Le planificateur
     * [EXPIRY_GUARD] retire (ou, avec [notice], désactive en notant « jpx <date> ») les
     * utilisateurs dont la date est passée.
     */
    open suspend fun enableRouterExpiry(
        profile: String, validity: String, price: String, sellPrice: String,
        lockUser: Boolean, notice: Boolean, days: Int,
    ): Result<Unit> = runCatching {
        val mode = if (notice) "notice" else "remove"
        val onLogin = ":put (\",$mode,$price,$validity,$sellPrice,${if (lockUser) "lock" else ""},$days,\"); :local jpc \"jpc-v5\"; " +
            ":local u [/ip hotspot user find where name=\$user]; :local c [/ip hotspot user get \$u comment]; " +
            ":if ([:pick \$c 0 2] != \"20\") do={ :local end ([:timestamp] + [:totime \"$validity\"]); " +
            ":local d [:pick [:tostr [:convert \$end from=time to=date]] 0 10]; :local t [:pick [:tostr \$end] ([:len [:tostr \$end]] - 8) [:len [:tostr \$end]]]; " +
            "/ip hotspot user set \$u comment=(\$d . \" \" . \$t . \" \" . \$c)" +
            (if (lockUser) "; /ip hotspot user set \$u mac-address=\$\"mac-address\"" else "") + " }"
        val id = listTable("/ip/hotspot/user/profile").getOrThrow().firstOrNull { it["name"] == profile }?.get(".id")
            ?: throw RouterOsException("profil $profile introuvable")
        setRow("/ip/hotspot/user/profile", id, mapOf("on-login" to onLogin)).getOrThrow()
        val guard = ":local now ([/system clock get date] . \" \" . [/system clock get time]); " +
            ":foreach u in=[/ip hotspot user find where comment~\"^20\"] do={ :local c [/ip hotspot user get \$u comment]; " +
            ":if ([:pick \$c 0 19] <= \$now) do={ :local p [/ip hotspot user get \$u profile]; " +
            ":if ([/ip hotspot user profile get [find name=\$p] on-login] ~ \",notice,\") do={ " +
            "/ip hotspot user set \$u disabled=yes comment=(\"jpx \" . [:pick \$c 0 19]) } else={ /ip hotspot user remove \$u } } }"
        val row = mapOf("interval" to "1m", "on-event" to guard, "policy" to "read,write,test",
            "comment" to "ObteLin : fin des tickets datés", "disabled" to "no")
        val sched = listTable("/system/scheduler").getOrThrow().firstOrNull { it["name"] == EXPIRY_GUARD }?.get(".id")
        if (sched != null) setRow("/system/scheduler", sched, row).getOrThrow()
        else addRow("/system/scheduler", row + ("name" to EXPIRY_GUARD) + ("start-time" to "startup")).getOrThrow()
    }

    /**
     * Envoie une commande sans attendre sa réponse (reset, restauration, mode appareil : le routeur
     * redémarre ou attend un geste) ; la session est refermée.
     */
    open suspend fun runDetached(path: String, params: Map<String, String> = emptyMap()): Result<Unit> = lock.withLock {
        withContext(Dispatchers.IO) {
            runCatching {
                session()
                send(listOf(listOf(path) + params(params)))
            }.also { disconnect() }
        }
    }

    /** Nombre de réponses à [count] pings du routeur vers [address]. */
    open suspend fun ping(address: String, count: Int): Result<Int> = pingStats(address, count).map { it.received }

    /** Commande RouterOS (`/system/clock/set`…) ; comme [call]. */
    open suspend fun runCommand(path: String, params: Map<String, String> = emptyMap()) = call(path, params)

    /** Commande quelconque ; renvoie les lignes `!re` de la réponse. */
    open suspend fun call(path: String, params: Map<String, String> = emptyMap()): Result<List<Map<String, String>>> =
        exec(listOf(path) + params(params)).map { r -> r.filter { it.head == "!re" }.map { it.attrs } }

    /** État du système : identité, carte, version, durée de marche, charge CPU et mémoire. */
    open suspend fun systemResource(): Result<SystemResource> = listTable("/system/resource").mapCatching { rows ->
        val r = rows.first()
        val total = r["total-memory"]?.toLongOrNull() ?: 0
        val free = r["free-memory"]?.toLongOrNull() ?: 0
        SystemResource(
            identity = listTable("/system/identity").getOrNull()?.firstOrNull()?.get("name").orEmpty(),
            boardName = r["board-name"].orEmpty(), version = r["version"].orEmpty(), uptime = r["uptime"].orEmpty(),
            cpuLoadPercent = r["cpu-load"]?.toIntOrNull() ?: 0,
            usedMemoryPercent = if (total > 0) ((total - free) * 100 / total).toInt() else 0,
        )
    }

    companion object {
        /** Longueur d'un mot, sur 1 à 5 octets. */
        internal fun encodeLength(n: Int): ByteArray = when {
            n < 0x80 -> byteArrayOf(n.toByte())
            n < 0x4000 -> (n or 0x8000).let { byteArrayOf((it shr 8).toByte(), it.toByte()) }
            n < 0x200000 -> (n or 0xC00000).let { byteArrayOf((it shr 16).toByte(), (it shr 8).toByte(), it.toByte()) }
            n < 0x10000000 -> (n or -0x20000000).let { byteArrayOf((it shr 24).toByte(), (it shr 16).toByte(), (it shr 8).toByte(), it.toByte()) }
            else -> byteArrayOf(0xF0.toByte(), (n shr 24).toByte(), (n shr 16).toByte(), (n shr 8).toByte(), n.toByte())
        }

        /** Durée RouterOS depuis des minutes : 90 → `1h30m`, 1440 → `1d`. */
        fun formatDuration(minutes: Long): String {
            val d = minutes / 1440; val h = minutes % 1440 / 60; val m = minutes % 60
            return buildString {
                if (d > 0) append("${d}d")
                if (h > 0) append("${h}h")
                if (m > 0 || isEmpty()) append("${m}m")
            }
        }
    }
}

data class SystemResource(
    val identity: String, val boardName: String, val version: String, val uptime: String,
    val cpuLoadPercent: Int, val usedMemoryPercent: Int,
)

/** Erreur renvoyée par le routeur (`!trap` / `!fatal`). */
class RouterOsException(message: String) : Exception(message)

/** Erreur de mise en service en clair (délai, session perdue, refus du routeur, mode appareil). */
fun friendlyProvisionError(e: Throwable): String {
    val m = e.message.orEmpty()
    return when {
        e is java.net.SocketTimeoutException || m.contains("timed out", true) || e is kotlinx.coroutines.TimeoutCancellationException ->
            "le routeur ne répond plus (délai dépassé) : vérifiez le câble puis réessayez"
        e is EOFException || e is java.net.SocketException || m.contains("connexion fermée") || m.contains("non connecté") ->
            "la session avec le routeur a été perdue (redémarrage ou câble) : reconnectez-vous"
        m.contains("device-mode", true) || m.contains("not allowed by device-mode", true) ->
            "fonction bloquée par le mode appareil du routeur : demandez le mode complet (onglet Diagnostic)"
        e is RouterOsException -> "le routeur a refusé : $m"
        else -> m.ifBlank { e::class.simpleName ?: "erreur" }
    }
}

/** Planificateur qui fait expirer les tickets datés ([RouterOsClient.enableRouterExpiry]). */
const val EXPIRY_GUARD = "jpc-guard"

/** Bilan d'un ping du routeur ; temps en millisecondes. */
data class PingStats(
    val sent: Int, val received: Int, val lossPercent: Int,
    val minMs: Int?, val avgMs: Int?, val timesMs: List<Int>,
)

/** Issue d'une ligne d'un envoi groupé ([RouterOsClient.addRowsBatch]). */
sealed class BatchWriteResult {
    object Ok : BatchWriteResult()
    data class Failed(val message: String) : BatchWriteResult()
    /** Aucune réponse : la ligne a pu être écrite ou non. */
    object Unknown : BatchWriteResult()
}
