/*
 * Connects the engine to a router and returns its audit. On the standard API port it first checks
 * which services respond. From that it either switches to TLS, throws a hotspot or closed-API
 * exception with an actionable message, or enables the API over SSH and waits for it to open. It
 * then replaces the shared client and resets config, remote, fleetId, fingerprint and RouterScope
 * before connecting. Identification and audit run under timeouts, with bindScope called between
 * them.
 */
package com.obtelin.setup

import com.obtelin.ticket.data.setup.RouterAutoSetup
import com.obtelin.ticket.domain.model.RouterConfig
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/** Se connecte à un routeur via l'API MikroTik et detecte son etat. */
internal suspend fun SetupEngine.connectToRouter(
    host: String,
    port: Int,
    user: String,
    password: String,
    onProgress: (String) -> Unit,
): RouterAutoSetup.Audit {
    // Sur le port API standard (8728), on diagnostique d'abord les services
    // ouverts : bascule en TLS (8729), hotspot captif, routeur non-MikroTik,
    // ou activation automatique de l'API par SSH.
    val routerHost = host.trim()
    // Only a scan that finds apiSsl without api changes these; any other starting port is used as
    // given with tls false and no scan.
    var connectPort = port
    var tls = false
    if (port == 8728) {
        onProgress("Vérification des services du routeur…")
        val scan = scanPorts(routerHost)
        when {
            // When both plain and TLS API respond, plain 8728 wins because this branch is checked
            // first.
            scan.api -> Unit   // l'API s'ouvre : connexion directe
            scan.apiSsl -> { connectPort = 8729; tls = true }   // même chose en TLS
            // Seul le web répond (ports API/SSH/Winbox bloqués pour les
            // clients de la page captive) : PAS un « API fermée » — bloc
            // dédié actionnable, pas d'activation SSH (impossible, l'ordi
            // n'a pas accès au SSH).
            !scan.ssh && !scan.winbox && scan.web -> {
                // Reached only when SSH and Winbox are silent but web answers; a null result falls
                // through, and since ssh is false the next block then throws ApiClosedException.
                val req = detectHotspot(routerHost)
                if (req != null) {
                    // With no MAC found, the suggested ip-binding command carries a placeholder
                    // text instead.
                    val mac = localMacFor(routerHost)
                    throw HotspotCaptiveException(
                        "Cet ordinateur est connecté au hotspot du routeur " +
                            "sans y être identifié : le hotspot bloque l'API, " +
                            "SSH et Winbox. Connectez-vous au hotspot (avec un " +
                            "ticket) ou autorisez cet ordinateur, puis la " +
                            "connexion reprendra automatiquement.",
                        req,
                        "/ip hotspot ip-binding add mac-address=${mac ?: "<MAC de ce PC>"} " +
                            "type=bypassed comment=\"jpc-setup PC technicien\"",
                        scan,
                    )
                }
                // Hotspot non détecté : on laisse la suite poser le bon
                // diagnostic (SSH fermé vs routeur non-MikroTik).
            }
        }
        if (!scan.api && !scan.apiSsl) {
            if (!scan.ssh) {
                // The message depends on whether Winbox or web answered: nothing at all points to
                // cabling or addressing, otherwise to enabling the service manually.
                throw ApiClosedException(
                    if (!scan.winbox && !scan.web)
                        "Le routeur $routerHost ne répond sur aucun service (API, SSH, " +
                            "Winbox, Web). Vérifiez le câble, l'adresse IP et que " +
                            "l'ordinateur est sur le même réseau."
                    else
                        "Le service API du routeur est désactivé et SSH aussi : " +
                            "impossible de l'activer automatiquement. Ouvrez " +
                            "Winbox → IP → Services → activez « api » (ou collez " +
                            "la commande ci-dessous dans le Terminal Winbox), puis " +
                            "réessayez.",
                    scan,
                )
            }
            // Routeur non-MikroTik (Starlink, box FAI…) à l'adresse saisie :
            // ne JAMAIS lui injecter des commandes /ip service — le bloc
            // « appareils détectés » est l'action à suivre, pas l'activation.
            if (!scan.winbox) {
                // The banner check runs only when SSH is open and Winbox is closed; a blank banner
                // lets the flow continue to SSH activation.
                val banner = LanDiscovery.sshBanner(routerHost)
                if (banner.isNotBlank() && !LanKit.isRouterOsBanner(banner)) {
                    throw ApiClosedException(
                        "$routerHost n'est pas un routeur MikroTik (son SSH s'annonce " +
                            "« ${banner.take(40)} »). C'est sans doute la box ou " +
                            "le routeur Starlink / fournisseur (passerelle de ce " +
                            "PC). Choisissez un appareil de la liste « Routeurs " +
                            "MikroTik détectés ».",
                        scan,
                    )
                }
            }
            onProgress("Service API fermé : activation automatique par SSH…")
            enableApiViaSsh(routerHost, user, password)
            var opened = false
            // Polls port 8728 up to 8 times, 600 ms apart, so it gives up after about 4.8 s.
            for (attempt in 0 until 8) {               // patienter que l'API démarre
                delay(600)
                if (portProbe(routerHost, 8728)) { opened = true; break }
            }
            if (!opened) {
                // A fresh scan is attached so the error reflects the services' state after the
                // activation attempt.
                throw ApiClosedException(
                    "SSH a accepté la commande mais le port API reste fermé " +
                        "(pare-feu du routeur ?). Vérifiez IP → Firewall et IP → " +
                        "Services dans Winbox.",
                    scanPorts(routerHost),
                )
            }
            // After a successful activation, connectPort stays 8728 and tls stays false.
            onProgress("Service API activé ✓")
        }
    }
    // Only the user is trimmed; the password is passed exactly as typed, and the host fills both
    // address fields.
    val cfg = RouterConfig(
        "setup-$routerHost", routerHost, routerHost, connectPort,
        user.trim(), password, tls,
    )
    // Refermer un éventuel socket ouvert avant de recréer le client.
    runCatching { client.disconnect() }
    // The old client is closed first, with failures ignored, and scope and fingerprint are
    // cleared, so nothing from a previous router carries over to the new connection.
    RouterScope.clear()
    fingerprint = null
    client = clientFactory()
    client.connect(cfg)
    // These fields are assigned only after connect returns; if it throws, the new client exists
    // but config keeps its earlier value.
    config = cfg; remote = null; fleetId = null
    onProgress("Identification sur le routeur…")
    // Garde anti-blocage : l'identification est bornée ; au-delà, on lève
    // une erreur claire plutôt qu'un spinner éternel.
    withTimeoutOrNull(25_000) { RouterIdentity.identify(client, onProgress, routerHost, user, password) }
        ?: error("Le routeur ne répond pas sur le port $connectPort (délai dépassé). " +
            "Vérifiez le câble ou le pare-feu du routeur.")
    // The scope is bound only after identification succeeds within its 25 s limit.
    bindScope(routerHost)
    onProgress("Analyse complète du routeur…")
    // Même garde : l'audit interroge plusieurs tables ; on évite de bloquer
    // l'écran indéfiniment.
    val audit = withTimeoutOrNull(90_000) { RouterAutoSetup.audit(client) }
        ?: error("L'analyse du routeur a pris trop de temps. Réessayez ; si cela persiste, redémarrez le routeur.")
    // Sans version, le routeur n'a pas répondu à l'API.
    if (audit.version.isBlank()) {
        // A blank version is treated as proof the API did not answer, even though the audit itself
        // completed.
        error("Le routeur ne répond pas à l'API (port $connectPort). Vérifiez " +
            "l'adresse, l'utilisateur et le mot de passe, et que le service " +
            "« api » est actif.")
    }
    return audit
}
