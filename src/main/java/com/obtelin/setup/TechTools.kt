/*
 * Gives a technician three tools for a RouterOS device: a console that sends one typed line
 * through RouterOsClient, a configuration export over SSH, and a wizard that configures a Wi-Fi
 * radio for a chosen role. A console line goes through parse and then run, which sends print paths
 * to listTable and all other paths to call. The wizard reads the radio tables, picks one radio,
 * writes its mode, SSID and security, and for the station role may add a DHCP client and a NAT
 * rule. Each suspend function turns errors into a failure value but rethrows CancellationException
 * so coroutine cancellation still propagates.
 */
package com.obtelin.setup

import com.obtelin.ticket.data.routeros.RouterOsClient
import com.obtelin.ticket.platform.sshExec
import java.util.concurrent.CancellationException

/** Outils techniques avancés : console CLI, export de config, assistant d'antenne. */
object TechTools {

    // ──────────────── Console CLI ────────────────

    private val DANGEROUS = listOf(
        "/remove", "/reboot", "/shutdown", "/reset-configuration",
        "/disable", "/set", "/add", "/unset", "/upgrade", "/install"
    )

    /**
     * The path that [parse] gives is checked, by suffix, so "/system/reboot" and "system reboot"
     * match "/reboot" while "/ip/address/print" matches nothing.
     */
    fun isDangerous(command: String): Boolean {
        val path = parse(command).first
        return DANGEROUS.any { path.endsWith(it) }
    }

    /**
     * Parse une ligne style CLI :
     *   /ip/address/print ?interface=ether1
     *   /system/identity/set name="MonRelais"
     *   ip address add address=192.0.2.1/24 interface=eth0
     */
    fun parse(line: String): Triple<String, Map<String, String>, Map<String, String>> {
        // Alternatives are tried in order: key="quoted value", a bare quoted string, then any run
        // of non-spaces, so name="Mon Relais" stays a single token.
        val tokens = Regex("(?:[^\\s\"]+=\"[^\"]*\"|\"[^\"]*\"|\\S+)").findAll(line.trim())
            .map { it.value }.toList()
        // The leading tokens without '=' and not starting with '?' are the path, joined by '/', and
        // a missing leading slash is added, so "ip address print" becomes "/ip/address/print"; an
        // empty line gives "/".
        val head = tokens.takeWhile { '=' !in it && !it.startsWith("?") }
        val rawPath = head.joinToString("/")
        val path = if (rawPath.startsWith("/")) rawPath else "/$rawPath"
        val params = linkedMapOf<String, String>()
        val query = linkedMapOf<String, String>()
        // A leading '?' marks a query filter; the '?' and any leading '=' are stripped, so
        // "?type=ether" gives query[type]="ether" and name="X" gives params[name]="X". A token
        // without '=' gets an empty value, a blank key is dropped, and a repeated key keeps its
        // last value.
        for (tok in tokens.drop(head.size)) {
            val isQuery = tok.startsWith("?")
            val body = tok.trimStart('?', '=')
            val k = body.substringBefore('=')
            val v = body.substringAfter('=', "").trim('"')
            if (k.isNotBlank()) if (isQuery) query[k] = v else params[k] = v
        }
        // The order is path, params, query; run destructures it in that order.
        return Triple(path, params, query)
    }

    /** Exécute une commande ; retourne soit des lignes (print), soit la réponse de la commande. */
    suspend fun run(client: RouterOsClient, line: String): ConsoleResult = try {
        // A path ending in /print lists the menu without that suffix using only the query filters,
        // so params are ignored; any other path is called with params, and query is ignored.
        val (path, params, query) = parse(line)
        if (path.endsWith("/print")) {
            val rows = client.listTable(path.removeSuffix("/print"), query).getOrThrow()
            ConsoleResult(true, rows, "${rows.size} ligne(s)")
        } else {
            val rows = client.call(path, params).getOrThrow()
            ConsoleResult(true, rows, if (rows.isEmpty()) "Commande exécutée" else "${rows.size} réponse(s)")
        }
    } catch (e: CancellationException) { throw e } catch (e: Throwable) {
        // When the exception has no message, its class name is shown instead.
        ConsoleResult(false, emptyList(), e.message ?: e::class.simpleName.orEmpty())
    }

    // ──────────────── Export de configuration ────────────────

    /** Exporte la configuration RouterOS (terse) via SSH. */
    suspend fun exportConfig(host: String, port: Int, user: String, pass: String): Result<String> =
        try {
            // show-sensitive pour inclure les mots de passe dans l'export
            val out = sshExec(host, port, user, pass, "/export terse show-sensitive",
                timeoutMs = 60_000, hostKeyAlias = "obtelin-setup-$host")
            // Si rejeté, retente sans show-sensitive
            Result.success(
                if (out.contains("expected end of command", ignoreCase = true)
                    || out.contains("bad command", ignoreCase = true)
                ) sshExec(host, port, user, pass, "/export terse", timeoutMs = 60_000,
                    hostKeyAlias = "obtelin-setup-$host")
                else out
            )
        } catch (e: CancellationException) { throw e } catch (e: Throwable) {
            // This failure can come from either sshExec attempt. Only the first output is checked
            // for the rejection texts; the retry's output is returned whatever it contains.
            Result.failure(e)
        }

    // ──────────────── Assistant d'antenne ────────────────

    enum class AntennaRole(val label: String, val hint: String) {
        /**
         * The role alone selects the radio mode in configureAntenna, and the mapping differs by
         * package: PTP_MASTER becomes "bridge" on legacy wireless but "ap" on wifi.
         */
        AP("Point d'accès (AP)", "Diffuse un réseau Wi-Fi pour les clients ou les antennes stations"),
        STATION("Antenne cliente (station)", "Se connecte à un point d'accès distant et récupère Internet"),
        PTP_MASTER("Liaison point-à-point — côté maître", "Pont transparent : côté qui a Internet"),
        PTP_SLAVE("Liaison point-à-point — côté esclave", "Pont transparent : côté distant (prolonge le réseau)")
    }

    /**
     * An empty password means an open network, and blank band or country values leave the radio's
     * current setting. The band is applied only on the legacy wireless path.
     */
    data class AntennaPlan(
        val role: AntennaRole,
        val ssid: String,
        val password: String,        // vide = réseau ouvert
        val band: String = "",       // ex. "2ghz-n/ac" ou "5ghz-a/n/ac" (legacy) ; vide = inchangé
        val countryCode: String = "" // ex. "france" ; vide = inchangé
    )

    /**
     * Applique le plan antenne :
     *  - /interface/wireless (legacy) OU /interface/wifi (wifiwave2) — détecté.
     *  - station : ajoute un client DHCP sur la radio + NAT si besoin (pour avoir Internet).
     *  - PTP : mode bridge / station-bridge.
     */
    suspend fun configureAntenna(
        client: RouterOsClient,
        plan: AntennaPlan
    ): Result<List<String>> = try {
        /**
         * Holds readable progress lines returned on success. On failure these lines are lost,
         * while changes already written to the device stay, since nothing is rolled back.
         */
        val log = mutableListOf<String>()
        /**
         * These checks throw before any device call and end as a failure; an empty password is
         * accepted as open, but 1 to 7 characters are rejected.
         */
        require(plan.ssid.isNotBlank()) { "Nom du réseau (SSID) requis" }
        if (plan.password.isNotEmpty()) require(plan.password.length >= 8) { "Mot de passe : 8 caractères minimum" }

        // Radio : legacy wireless d'abord, sinon wifiwave2
        val legacy = client.listTable("/interface/wireless").getOrDefault(emptyList())
            .filter { it["interface-type"] != "virtual" }
        /**
         * Physical radios are kept: legacy rows whose type is not virtual, and wifi rows with no
         * master interface. A failed lookup counts as an empty table.
         */
        val wifi = client.listTable("/interface/wifi").getOrDefault(emptyList())
            .filter { it["master-interface"].isNullOrBlank() }
        /**
         * Throws IllegalStateException, which is caught below and returned as a failure.
         */
        if (legacy.isEmpty() && wifi.isEmpty()) error("Aucune radio Wi-Fi sur cet équipement")

        val radioName: String
        /**
         * Legacy wireless wins when both packages have radios, and only the first radio is
         * configured.
         */
        if (legacy.isNotEmpty()) {
            val r = legacy.first()
            radioName = r["name"].orEmpty()
            val mode = when (plan.role) {
                AntennaRole.AP -> "ap-bridge"
                AntennaRole.STATION -> "station"
                AntennaRole.PTP_MASTER -> "bridge"
                AntennaRole.PTP_SLAVE -> "station-bridge"
            }
            // Profil de sécurité
            val secName = "jpc-antenna"
            // Reusing one profile named jpc-antenna, updated if present and created otherwise,
            // means repeated runs add no duplicate profiles.
            val profiles = client.listTable("/interface/wireless/security-profiles").getOrDefault(emptyList())
            // With no password the profile disables security; otherwise it uses dynamic keys with
            // WPA2-PSK.
            val sec = if (plan.password.isEmpty())
                mapOf("mode" to "none")
            else mapOf("mode" to "dynamic-keys",
                "authentication-types" to "wpa2-psk", "wpa2-pre-shared-key" to plan.password)
            val existing = profiles.firstOrNull { it["name"] == secName }
            if (existing == null) client.addRow("/interface/wireless/security-profiles", sec + ("name" to secName)).getOrThrow()
            else client.setRow("/interface/wireless/security-profiles", existing.getValue(".id"), sec).getOrThrow()

            val set = mutableMapOf(
                "mode" to mode, "ssid" to plan.ssid,
                "security-profile" to secName, "disabled" to "no"
            )
            // Only the PTP roles set wds-mode; AP and station keep whatever wds-mode the radio
            // already has.
            if (plan.role == AntennaRole.PTP_MASTER || plan.role == AntennaRole.PTP_SLAVE)
                set["wds-mode"] = "dynamic"
            if (plan.band.isNotBlank()) set["band"] = plan.band
            if (plan.countryCode.isNotBlank()) set["country"] = plan.countryCode
            client.setRow("/interface/wireless", r.getValue(".id"), set).getOrThrow()
            log += "✓ $radioName : mode $mode, SSID « ${plan.ssid} »" +
                if (plan.password.isEmpty()) " (ouvert)" else " (WPA2)"
        } else {
            val r = wifi.first()
            radioName = r["name"].orEmpty()
            // This package uses "ap" for both AP and PTP_MASTER and sets no WDS or band.
            val mode = when (plan.role) {
                AntennaRole.AP, AntennaRole.PTP_MASTER -> "ap"
                AntennaRole.STATION -> "station"
                AntennaRole.PTP_SLAVE -> "station-bridge"
            }
            val set = mutableMapOf(
                "configuration.mode" to mode, "configuration.ssid" to plan.ssid,
                "disabled" to "no"
            )
            // Dotted keys set nested properties. A password enables both WPA2 and WPA3 PSK; an
            // empty one writes empty values to both security keys.
            if (plan.password.isNotEmpty()) {
                set["security.authentication-types"] = "wpa2-psk,wpa3-psk"
                set["security.passphrase"] = plan.password
            } else {
                set["security.authentication-types"] = ""
                set["security.passphrase"] = ""
            }
            if (plan.countryCode.isNotBlank()) set["configuration.country"] = plan.countryCode
            client.setRow("/interface/wifi", r.getValue(".id"), set).getOrThrow()
            log += "✓ $radioName : mode $mode, SSID « ${plan.ssid} »"
        }

        // Antenne cliente → obtenir une IP en DHCP sur la radio (donc Internet routé via)
        if (plan.role == AntennaRole.STATION) {
            // A radio that is a bridge port gets neither a DHCP client nor NAT. An existing DHCP
            // client on the radio prevents a second one.
            val onBridge = client.listTable("/interface/bridge/port").getOrDefault(emptyList())
                .any { it["interface"] == radioName }
            val hasDhcp = client.listTable("/ip/dhcp-client").getOrDefault(emptyList())
                .any { it["interface"] == radioName }
            if (!onBridge && !hasDhcp) {
                client.addRow("/ip/dhcp-client",
                    mapOf("interface" to radioName, "disabled" to "no", "comment" to "jpc-setup antenne")).getOrThrow()
                log += "✓ Client DHCP sur $radioName (Internet par l'antenne)"
            }
            // NAT masquerade pour partager le Wi-Fi
            val natExists = client.listTable("/ip/firewall/nat").getOrDefault(emptyList())
                .any { it["out-interface"] == radioName && it["action"] == "masquerade" }
            // The NAT rule is checked separately from DHCP, so a radio that already has a DHCP
            // client but no masquerade rule still gets the rule.
            if (!natExists && !onBridge) {
                client.addRow("/ip/firewall/nat", mapOf(
                    "chain" to "srcnat", "out-interface" to radioName,
                    "action" to "masquerade", "comment" to "jpc-setup antenne")).getOrThrow()
                log += "✓ Partage Internet (NAT) via $radioName"
            }
        }
        /**
         * On success the log always holds at least the radio line.
         */
        Result.success(log)
    } catch (e: CancellationException) { throw e } catch (e: Throwable) {
        Result.failure(e)
    }
}
