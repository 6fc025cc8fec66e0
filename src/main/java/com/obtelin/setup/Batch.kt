/*
 * Provisions a batch of routers one target at a time. The caller resolves each identity, possibly
 * with identityFor. For each target, provision creates its own SetupEngine, connects, checks the
 * snapshot, rewrites the template options, runs the steps and archives a report. Every failure
 * becomes an Outcome with ok false, except cancellation, which is rethrown, and the session is
 * disconnected on every path.
 */
package com.obtelin.setup

import com.obtelin.ticket.data.setup.RouterAutoSetup
import java.util.concurrent.CancellationException

/**
 * Provisionnement d'un LOT de routeurs — logique pure, sans UI ni Android.
 *
 * Chaque routeur est provisionné avec sa PROPRE instance [SetupEngine] : la
 * passerelle recalée sur celle du routeur et son identité substituée dans les
 * [RouterAutoSetup.Options] du gabarit. Une cible en échec donne un [Outcome]
 * KO au lieu d'une exception.
 */
object Batch {

    /**
     * Une cible du lot. On porte L'IDENTITÉ déjà résolue plutôt qu'un motif et un
     * compteur : la numérotation est décidée par l'appelant.
     */
    data class Target(
        val host: String,
        /** Identité appliquée au routeur (remplace celle du gabarit). */
        val identity: String,
    )

    /** Issue du provisionnement d'une cible. */
    data class Outcome(
        val target: Target,
        val ok: Boolean,
        /** Résumé lisible : « N étapes OK », ou les étapes en échec avec leur détail. */
        val summary: String,
        /** Chemin du rapport archivé, ou null s'il n'a pas été écrit. */
        val report: String? = null,
    )

    /**
     * Identité d'une cible selon un motif : `{n}` (index 2 chiffres, à partir de 1)
     * et `{ip}` (dernier octet de l'hôte). Sans motif, « Routeur-NN ».
     */
    fun identityFor(pattern: String, index: Int, host: String): String {
        val base = pattern.ifBlank { "Routeur-{n}" }
        return base
            .replace("{n}", (index + 1).toString().padStart(2, '0'))
            .replace("{ip}", host.substringAfterLast('.'))
    }

    /**
     * Provisionne UNE cible : connexion, moteur, rapport. Une erreur isolée donne
     * un [Outcome] en échec ; seule l'annulation est propagée. [onStep] reçoit le
     * titre de l'étape en cours, pour la ligne « état » de la progression globale.
     * [engineFactory] est injectable.
     */
    suspend fun provision(
        target: Target,
        user: String,
        pass: String,
        template: RouterAutoSetup.Options,
        extras: SetupEngine.Extras,
        engineFactory: () -> SetupEngine = { SetupEngine() },
        onStep: (String) -> Unit = {},
    ): Outcome {
        // Created before the try so that finally can always disconnect it; an exception thrown by
        // the factory itself is not caught and propagates.
        val engine = engineFactory()
        return try {
            // A failed connection returns early, yet finally still calls disconnect.
            val snap = engine.connect(target.host, user, pass).getOrElse {
                return Outcome(target, false, it.message ?: "connexion impossible")
            }
            // Mode appareil qui interdit le hotspot + hotspot demandé → étape
            // indisponible sans reset : on n'arme pas à l'aveugle.
            if ("hotspot" in snap.blockedFeatures && template.hotspot) {
                // Checked before run, so no step is attempted on such a device.
                return Outcome(
                    target, false,
                    "Mode appareil « ${snap.deviceMode} » : déblocage physique requis (voir l'assistant)",
                )
            }
            // Passerelle : celle du routeur s'il a une IP d'accès lisible
            // (autoritaire), sinon celle du gabarit. Une autre passerelle que celle du gabarit
            // laisse la plage DHCP vide : la plage par défaut de cette passerelle.
            val gateway = snap.lanAddress?.substringBefore('/') ?: template.gateway
            val opts = template.copy(identity = target.identity, gateway = gateway)
                .let { if (gateway == template.gateway) it else it.copy(poolStart = "", poolEnd = "") }

            // Only the first RUNNING step's title is forwarded; if no step is running, onStep is
            // not called for that update.
            val steps = engine.run(snap, opts, extras) { list ->
                list.firstOrNull { it.status == RouterAutoSetup.StepStatus.RUNNING }
                    ?.let { onStep(it.title) }
            }
            val failed = steps.filter { it.status == RouterAutoSetup.StepStatus.FAILED }
            // A report that cannot be written leaves report null without marking the target as
            // failed.
            val report = runCatching {
                engine.writeReport(snap, opts, steps, null).absolutePath
            }.getOrNull()

            // With no failed step the summary is like "3 étapes OK"; otherwise each failed step
            // appears as "title : detail", joined by " · ".
            Outcome(
                target = target,
                ok = failed.isEmpty(),
                summary = if (failed.isEmpty()) "${steps.size} étapes OK"
                else failed.joinToString(" · ") { "${it.title} : ${it.detail}" },
                report = report,
            )
        } catch (c: CancellationException) {
            // Rethrown so that cancelling the batch stops it instead of being recorded as one more
            // failed target.
            throw c
        } catch (t: Throwable) {
            Outcome(target, false, t.message ?: "erreur")
        } finally {
            // Toujours libérer la session, y compris sur exception ou
            // annulation du lot.
            engine.disconnect()
        }
    }
}
