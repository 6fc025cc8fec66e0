package com.obtelin.setup

import com.obtelin.ticket.data.cloud.AuthResponse
import com.obtelin.ticket.platform.desktopDataDir
import java.io.File
import java.net.InetAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.TimeUnit
import java.util.prefs.Preferences
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Preuve locale d'autorisation. `offlineUntil` remonte la vraie `expiresAtEpochMs`
 * si présente, sinon un repli de 30 jours.
 */
object Entitlement {
    // Repli du bail hors ligne (30 jours) quand l'abonnement ne porte pas de date
    // d'expiration future.
    private const val NO_EXPIRY_MS = 30L * 24 * 3_600_000

    /** Détection de recul d'horloge : tolérance (~15 min). */
    private const val SKEW_MS = 15L * 60_000

    private val node: Preferences by lazy { Preferences.userRoot().node("com/obtelin/setup") }
    private val markFile: File by lazy { File(desktopDataDir(), ".clock") }

    /** Clé pour signer la preuve locale : empreinte de la machine (MachineGuid,
     *  sinon nom d'hôte) + utilisateur. */
    private val machineKey: ByteArray by lazy {
        val guid = runCatching {
            val p = ProcessBuilder("reg", "query",
                "HKLM\\SOFTWARE\\Microsoft\\Cryptography", "/v", "MachineGuid")
                .redirectErrorStream(true).start()
            val out = p.inputStream.bufferedReader().readText()
            p.waitFor(5, TimeUnit.SECONDS)
            Regex("MachineGuid\\s+REG_SZ\\s+(\\S+)").find(out)?.groupValues?.get(1)
        }.getOrNull() ?: runCatching { InetAddress.getLocalHost().hostName }.getOrDefault("pc")
        MessageDigest.getInstance("SHA-256")
            .digest("vendor-setup|$guid|${System.getProperty("user.name")}".toByteArray())
    }

    /** Admin ou abonnement actif. */
    fun isEntitled(r: AuthResponse): Boolean =
        r.user?.role.equals("admin", true) || r.subscription?.active == true

    /** Instant (ms epoch) jusqu'auquel l'accord vaut hors ligne (0 = pas autorisé) :
     *  l'expiration serveur si elle est future, sinon maintenant + 30 jours. */
    fun offlineUntil(r: AuthResponse, now: Long): Long = when {
        !isEntitled(r) -> 0L
        else -> r.subscription?.expiresAtEpochMs?.takeIf { it > now } ?: (now + NO_EXPIRY_MS)
    }

    // ── Preuve signée de dernière autorisation (« lease ») ──────────────────
    /** Preuve locale : identité + plafond + échéance + instant de dernière vérification. */
    data class Lease(
        val email: String, val plan: String, val expiresAt: Long,
        val verifiedAt: Long, val maxRouters: Int, val admin: Boolean) {
        fun daysLeft(now: Long) = ((expiresAt - now).coerceAtLeast(0) + 86_399_999) / 86_400_000
    }

    /** Preuve correspondant à cette réponse (null si l'accès n'est pas accordé). */
    fun leaseOf(r: AuthResponse, now: Long): Lease? {
        val until = offlineUntil(r, now).takeIf { it > 0 } ?: return null
        val s = r.subscription
        val admin = r.user?.role.equals("admin", true)
        return Lease(
            r.user?.email ?: "",
            if (admin) "Administrateur" else s?.planName?.ifBlank { s.plan } ?: "",
            until, now,
            if (admin) -1 else s?.maxRouters ?: 0,
            admin)
    }

    internal fun sign(payload: String, key: ByteArray = machineKey): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        return Base64.getEncoder().encodeToString(mac.doFinal(payload.toByteArray()))
    }

    internal fun encode(l: Lease): String =
        listOf(l.email, l.plan, l.expiresAt.toString(), l.verifiedAt.toString(),
            l.maxRouters.toString(), l.admin.toString())
            .joinToString("|") { URLEncoder.encode(it, Charsets.UTF_8) }

    internal fun decode(s: String): Lease? = runCatching {
        val f = s.split("|").map { URLDecoder.decode(it, Charsets.UTF_8) }
        Lease(f[0], f[1], f[2].toLong(), f[3].toLong(), f[4].toInt(), f[5].toBoolean())
    }.getOrNull()

    /** Plus haut chrono de confiance — ne s'efface qu'en supprimant registre ET fichier. */
    private fun highWater(): Long {
        val reg = runCatching { node.getLong("clockMark", 0L) }.getOrDefault(0L)
        val file = runCatching { markFile.readText().trim().toLong() }.getOrDefault(0L)
        return maxOf(reg, file)
    }

    /** Chrono DE CONFIANCE pour borner un travail hors-ligne : l'horloge système,
     *  mais jamais en dessous de l'instant le plus tardif déjà vu. */
    fun trustedNow(now: Long = System.currentTimeMillis()): Long {
        val hw = highWater()
        if (now > hw) runCatching {
            node.putLong("clockMark", now); node.flush()
            markFile.parentFile?.mkdirs(); markFile.writeText(now.toString())
        }
        return maxOf(now, hw)
    }

    /** Vrai si l'horloge a reculé (tolérance incluse) vs l'instant de confiance. */
    fun clockRolledBack(now: Long = System.currentTimeMillis()) = now + SKEW_MS < highWater()

    /** Mémorise la preuve signée, ou l'efface si l'accès n'est pas accordé. */
    fun remember(r: AuthResponse, now: Long = System.currentTimeMillis()) {
        val l = leaseOf(r, trustedNow(now))
        if (l == null) clear() else {
            val enc = encode(l)
            runCatching {
                node.put("lease", enc); node.put("leaseSig", sign(enc))
                node.remove("entitledUntil"); node.flush()
            }
        }
    }

    /** La preuve signée (null si absente, altérée, ou fabriquée à la main). */
    fun lease(): Lease? = runCatching {
        val enc = node.get("lease", "")
        if (enc.isBlank() || node.get("leaseSig", "") != sign(enc)) null else decode(enc)
    }.getOrNull()

    /** Vrai tant que la preuve signée est encore valide en CHRONO DE CONFIANCE. */
    fun offlineAllowed(now: Long = System.currentTimeMillis()): Boolean {
        val l = lease() ?: return false
        return trustedNow(now) < l.expiresAt
    }

    /** Oublie la preuve. */
    fun clear() {
        runCatching {
            node.remove("lease"); node.remove("leaseSig"); node.remove("entitledUntil"); node.flush()
        }
    }
}
