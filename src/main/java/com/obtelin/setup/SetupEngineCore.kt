/*
 * The setup engine: the RouterOS client of the connected router and what is known of it (config,
 * remote fleet entry, fingerprint), with the session's life cycle (connect, keep alive, disconnect)
 * and the helpers connectToRouter leans on: port scan, captive-portal check, local MAC, SSH login
 * diagnosis and fixes, and the per-router scope.
 */
package com.obtelin.setup

import com.obtelin.ticket.data.routeros.RouterOsClient
import com.obtelin.ticket.data.setup.RouterAutoSetup
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.platform.sshExec
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/** Moteur de mise en service : la session avec le routeur connecté. */
class SetupEngine {
    var clientFactory: () -> RouterOsClient = { RouterOsClient() }
    var client: RouterOsClient = clientFactory()
    var config: RouterConfig? = null
    /** Entrée de flotte ouverte à distance (null en local). */
    var remote: FleetRouter? = null
    var fleetId: String? = null
    var fingerprint: RouterFingerprint? = null
    /** Sonde TCP (hôte, port) → ouvert ; remplaçable. */
    var portProbe: suspend (String, Int) -> Boolean = DefaultPortProbe()
    /** Dernière mesure de débit de [run], gardée pour le rapport. */
    var lastSpeed: SpeedResult? = null

    /** Choix de l'assistant hors options du routeur : portail, forfaits, devise et nouveau mot de passe admin. */
    data class Extras(val zone: ZoneSetup, val adminPassword: String)

    /** Applique [opts] étape par étape ; [onChange] reçoit la liste à chaque changement. Rend les étapes finales. */
    suspend fun run(
        audit: RouterAutoSetup.Audit, opts: RouterAutoSetup.Options, extras: Extras,
        onChange: (List<RouterAutoSetup.Step>) -> Unit = {},
    ): List<RouterAutoSetup.Step> = runSetup(audit, opts, extras, onChange)

    /** Connexion simple (lot) : identification puis analyse, sans les diagnostics de ports. */
    suspend fun connect(host: String, user: String, password: String, onProgress: (String) -> Unit = {}): Result<RouterAutoSetup.Audit> =
        runCatching {
            openSession(RouterConfig("setup-$host", host, host, 8728, user.trim(), password))
            withTimeout(25_000, ConnectIdentityTask(this, onProgress, host, user, password))
            bindScope(host)
            withTimeout(90_000, ConnectAuditTask(this))
        }

    /** Ferme la session et oublie le routeur. */
    fun disconnect() {
        runCatching { client.disconnect() }
        config = null; remote = null; fleetId = null; fingerprint = null
        RouterScope.clear()
    }

    /** Diagnostic SSH d'un refus de connexion API. */
    suspend fun diagnoseLogin(host: String, user: String, password: String): LoginDiagnosis = loginDiagnosis(host, user, password)
}

/** Nouvelle session sur [cfg] : l'ancienne est fermée et rien du routeur précédent ne reste. */
internal suspend fun SetupEngine.openSession(cfg: RouterConfig) {
    runCatching { client.disconnect() }
    RouterScope.clear(); fingerprint = null
    client = clientFactory()
    client.connect(cfg)
    config = cfg; remote = null; fleetId = null
}

/** Reprend la session avec d'autres identifiants sans oublier le routeur (flotte, empreinte, portée). */
suspend fun SetupEngine.switchCredentials(user: String, password: String) {
    val cfg = config ?: error("non connecté au routeur")
    val (r, f, fp) = Triple(remote, fleetId, fingerprint)
    val (key, label) = RouterScope.key to RouterScope.label
    openSession(cfg.copy(username = user, password = password))
    remote = r; fleetId = f; fingerprint = fp
    RouterScope.bind(key, label)
    client.listTable("/system/identity").getOrThrow()
}

/** Rétablit la session si elle est tombée (routeur redémarré, câble…) ; lève une erreur sinon. */
suspend fun SetupEngine.ensureLive() {
    val cfg = config ?: error("non connecté au routeur")
    if (client.listTable("/system/identity").isSuccess) return
    client.connect(cfg)
    client.listTable("/system/identity").getOrThrow()
}

/** Teste un identifiant sur le routeur connecté sans garder la session. */
suspend fun SetupEngine.canLogin(user: String, password: String): Boolean {
    val cfg = config ?: return false
    val probe = clientFactory()
    return try {
        withTimeout(15_000, CanLoginTask(probe, cfg, user, password))
    } catch (e: kotlinx.coroutines.CancellationException) {
        if (e is kotlinx.coroutines.TimeoutCancellationException) false else throw e
    } catch (_: Exception) {
        false
    } finally {
        probe.disconnect()
    }
}

/** Les cinq services du routeur, sondés ensemble. */
internal suspend fun SetupEngine.scanPorts(host: String): PortScan = coroutineScope {
    val api = async { probePortApi(host) }; val ssl = async { probePortSsl(host) }; val ssh = async { probePortSsh(host) }
    val wb = async { probePortWb(host) }; val web = async { probePortWeb(host) }
    PortScan(api.await(), ssl.await(), ssh.await(), wb.await(), web.await())
}

/** Page de connexion du hotspot si la page web du routeur en est une, sinon null. */
internal suspend fun SetupEngine.detectHotspot(host: String): String? = withContext(Dispatchers.IO) {
    runCatching {
        val c = (URI("http://$host/").toURL().openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = false; connectTimeout = 3_000; readTimeout = 3_000
        }
        try {
            val loc = c.getHeaderField("Location").orEmpty()
            val body = if (c.responseCode < 400) c.inputStream.use { it.readNBytes(16_384).decodeToString() } else ""
            when {
                "/login" in loc -> loc
                body.contains("hotspot", true) && body.contains("login", true) -> "http://$host/login"
                else -> null
            }
        } finally {
            c.disconnect()
        }
    }.getOrNull()
}

/** Adresse MAC de la carte de ce PC qui est sur le réseau de [host]. */
internal fun SetupEngine.localMacFor(host: String): String? = runCatching {
    NetworkInterface.networkInterfaces().toList().firstNotNullOfOrNull { ni ->
        val mac = ni.hardwareAddress?.takeIf { it.size == 6 } ?: return@firstNotNullOfOrNull null
        mac.takeIf {
            ni.interfaceAddresses.any { ia ->
                ia.address is Inet4Address && LocalNet(ni.name, ia.address.hostAddress, ia.networkPrefixLength.toInt()).contains(host)
            }
        }
    }?.joinToString(":") { "%02X".format(it) }
}.getOrNull()

/** Active le service API du routeur par SSH. */
internal suspend fun SetupEngine.enableApiViaSsh(host: String, user: String, password: String) {
    sshExec(host, 22, user.trim(), password, "/ip service enable api")
}

/** Ajoute le droit `api` au groupe que le diagnostic a trouvé, par SSH. */
internal suspend fun SetupEngine.fixApiPolicy(host: String, user: String, password: String, diagnosis: LoginDiagnosis) {
    val fix = diagnosis.fixCommand ?: error("Aucune correction automatique pour ce refus.")
    sshExec(host, 22, user.trim(), password, fix)
}

/** Lit l'empreinte du routeur connecté et lui attache ses préférences propres. */
internal suspend fun SetupEngine.bindScope(host: String) {
    val fp = runCatching { RouterIdentityKit.read(client) }.getOrNull()
    fingerprint = fp
    RouterScope.bind(RouterScope.keyFrom(fp?.serial, fp?.softwareId, fp?.identity.orEmpty(), host), fp?.identity.orEmpty().ifBlank { host })
}

/** Pourquoi le routeur refuse : vérifié par SSH avec les mêmes identifiants. */
suspend fun loginDiagnosis(host: String, user: String, password: String): LoginDiagnosis {
    val out = try {
        sshExec(host, 22, user.trim(), password, loginProbeScript(user.trim()), timeoutMs = 8_000)
    } catch (e: Exception) {
        return if (e.message.orEmpty().contains("auth", ignoreCase = true))
            LoginDiagnosis(LoginDiagnosis.Kind.WRONG_CREDENTIALS, "Identifiant ou mot de passe incorrect (refusé aussi par SSH).")
        else LoginDiagnosis(LoginDiagnosis.Kind.SSH_UNAVAILABLE,
            "Identifiants refusés par l'API, et SSH est injoignable pour vérifier : contrôlez l'utilisateur et le mot de passe.")
    }
    val (group, policies) = parseLoginProbe(out)
    return if (group.isNotBlank() && "api" !in policies)
        LoginDiagnosis(LoginDiagnosis.Kind.API_POLICY_MISSING,
            "Identifiants valides, mais le groupe « $group » n'a pas le droit « api ».", group, apiPolicyFix(group, policies))
    else LoginDiagnosis(LoginDiagnosis.Kind.UNKNOWN, "Le routeur refuse l'API alors que SSH accepte ces identifiants.", group)
}
