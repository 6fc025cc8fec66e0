/*
 * The launcher's place for AppUpdater: a check when the launcher opens and on demand (version and
 * changelog), the download with its progress and verification, then « Redémarrer maintenant » or
 * the install at exit, the result of the last install, and the two switches AppUpdater reads.
 */
package com.obtelin.setup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlin.system.exitProcess

/** Cherche une version plus récente ; la télécharge et la vérifie aussitôt si [download]. */
internal suspend fun checkUpdate(base: String, download: Boolean) {
    // The phase is set to CHECKING before the network call, so the section's busy flag disables
    // its buttons during the check.
    AppUpdater.phase = UpdatePhase.CHECKING
    // A null result means no newer version, giving UP_TO_DATE. A found version keeps the phase at
    // IDLE with available set, and is downloaded at once when download is true. A failure sets
    // ERROR with its reason.
    AppUpdater.check(base).fold(
        onSuccess = { info ->
            AppUpdater.available = info
            AppUpdater.phase = if (info == null) UpdatePhase.UP_TO_DATE else UpdatePhase.IDLE
            if (info != null && download) downloadUpdate(info)
        },
        onFailure = { AppUpdater.phase = UpdatePhase.ERROR; AppUpdater.message = "Contrôle impossible : ${it.message}" },
    )
}

/** Télécharge (avec reprise) et vérifie [info] ; READY si le fichier est accepté. */
internal suspend fun downloadUpdate(info: UpdateInfo) {
    // Acceptance moves to READY and clears any earlier message. A refusal sets ERROR and explains
    // it in the message.
    AppUpdater.download(info).fold(
        onSuccess = { AppUpdater.phase = UpdatePhase.READY; AppUpdater.message = "" },
        onFailure = { AppUpdater.phase = UpdatePhase.ERROR; AppUpdater.message = "Téléchargement refusé : ${it.message}" },
    )
}

/**
 * The section reads phase, available, message and progress straight from AppUpdater. Only the two
 * switches are mirrored into local state, which holds the checkbox values.
 */
@Composable
internal fun UpdateSection(account: CloudAccount) {
    val u = AppUpdater
    val scope = rememberCoroutineScope()
    val auto = remember { mutableStateOf(u.auto) }
    val idle = remember { mutableStateOf(u.whenIdle) }
    // These four phases disable the check and download buttons. IDLE, READY, ERROR and UP_TO_DATE
    // leave them enabled.
    val busy = u.phase in setOf(UpdatePhase.CHECKING, UpdatePhase.DOWNLOADING, UpdatePhase.VERIFYING, UpdatePhase.INSTALLING)
    // The automatic check runs once on entry, and only when idle with no version known yet. The
    // whenIdle switch decides whether a version it finds is downloaded at once.
    LaunchedEffect(Unit) { if (u.phase == UpdatePhase.IDLE && u.available == null) checkUpdate(account.baseUrl, u.whenIdle) }
    Section("Mises à jour") {
        Text("Version installée : ${u.current}", color = C.Text2)
        // lastResult is split on '|', and fewer than three parts shows nothing. Codes "0" and
        // "3010" count as success, so "2.1|3010|…" reads réussie and "2.1|1603|…" reads échec
        // (1603).
        u.lastResult().split('|').takeIf { it.size >= 3 }?.let { (v, code, at) ->
            Text("Dernière installation : $v · " + (if (code == "0" || code == "3010") "réussie" else "échec ($code)") + " · $at", color = C.Text2)
        }
        u.available?.let { info ->
            Text("Version ${info.version} disponible", color = C.Cyan)
            if (info.changelog.isNotBlank()) Text(info.changelog, color = C.Text2)
        }
        Text(when (u.phase) {
            UpdatePhase.CHECKING -> "Recherche d'une mise à jour…"
            // Byte counts are shown in Ko by integer division, so 1 536 000 bytes shows 1500.
            UpdatePhase.DOWNLOADING -> "Téléchargement : ${u.bytesDone / 1024} / ${u.bytesTotal / 1024} Ko"
            UpdatePhase.VERIFYING -> "Vérification (taille, empreinte, signature)…"
            // When no available info is held, the version comes from readyVersion.
            UpdatePhase.READY -> "Version ${u.available?.version ?: u.readyVersion()} vérifiée, prête à installer."
            UpdatePhase.INSTALLING -> "Installation lancée…"
            UpdatePhase.UP_TO_DATE -> "L'application est à jour."
            else -> ""
        }, color = if (u.phase == UpdatePhase.READY) C.Success else C.Text2)
        if (u.phase == UpdatePhase.DOWNLOADING) LinearProgressIndicator({ u.progress }, Modifier.width(400.dp))
        if (u.message.isNotBlank()) Text(u.message, color = if (u.phase == UpdatePhase.ERROR) C.Error else C.Amber)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Button(enabled = !busy, onClick = { scope.launch { checkUpdate(account.baseUrl, false) } }) { Text("Rechercher une mise à jour") }
            val info = u.available
            // Download is offered while a version is known and not yet READY, including after an
            // ERROR, so a refused download can be retried.
            if (info != null && u.phase != UpdatePhase.READY)
                Button(enabled = !busy, onClick = { scope.launch { downloadUpdate(info) } }) { Text("Télécharger") }
            // The process exits only when launchInstall reports true. Otherwise the button stays
            // and the message explains why.
            if (u.phase == UpdatePhase.READY) Button(onClick = {
                if (u.launchInstall(relaunch = true)) exitProcess(0)
                u.message = "Installation impossible : aucune version prête ou application installée introuvable."
            }) { Text("Redémarrer maintenant") }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Each checkbox writes both its local state, which redraws the box, and the AppUpdater
            // property that is read elsewhere.
            Checkbox(auto.value, { auto.value = it; u.auto = it })
            Text("Installer à la fermeture")
            Checkbox(idle.value, { idle.value = it; u.whenIdle = it })
            Text("Télécharger dès qu'une version est trouvée")
        }
    }
}
