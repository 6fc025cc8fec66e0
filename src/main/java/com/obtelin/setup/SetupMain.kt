/*
 * MAIN stage: holds the program's state for the signed-in account and shows the launcher (connect
 * form, recent routers, the PIN lock settings).
 */
package com.obtelin.setup

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Étape MAIN : l'état du programme pour le compte connecté. */
@Composable
internal fun SetupMain(account: CloudAccount) {
    val host = remember { mutableStateOf("192.168.88.1") }
    val port = remember { mutableStateOf("8728") }
    val user = remember { mutableStateOf("admin") }
    val pass = remember { mutableStateOf("") }
    val recent = remember { mutableStateOf(RecentRouters.list()) }
    LauncherScreen(account, host, port, user, pass, recent)
}

@Composable
private fun LauncherScreen(
    account: CloudAccount,
    host: MutableState<String>,
    port: MutableState<String>,
    user: MutableState<String>,
    pass: MutableState<String>,
    recent: MutableState<List<RecentRouters.Entry>>,
) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text("ObteLin Setup — ${account.lastEmail}", fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Card("Se connecter à un routeur") {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(host.value, { host.value = it.trim() }, label = { Text("Adresse") }, singleLine = true, modifier = Modifier.width(200.dp))
                OutlinedTextField(port.value, { port.value = it.filter(Char::isDigit).take(5) }, label = { Text("Port") }, singleLine = true, modifier = Modifier.width(100.dp))
                OutlinedTextField(user.value, { user.value = it }, label = { Text("Utilisateur") }, singleLine = true, modifier = Modifier.width(160.dp))
                OutlinedTextField(pass.value, { pass.value = it }, label = { Text("Mot de passe") }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation(), modifier = Modifier.width(180.dp))
            }
        }
        Card("Routeurs récents") {
            if (recent.value.isEmpty()) Text("Aucun routeur récent.", color = C.Muted)
            recent.value.forEach { e ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("${e.identity.ifBlank { e.host }}  ${e.host}:${e.port}  ${e.user}  ${e.board}", Modifier.weight(1f))
                    TextButton(onClick = { host.value = e.host; port.value = e.port.toString(); user.value = e.user }) { Text("Choisir") }
                    TextButton(onClick = { RecentRouters.forget(e); recent.value = RecentRouters.list() }) { Text("Oublier", color = C.Error) }
                }
            }
        }
        PinSettings()
    }
}

/** Réglage du code d'accès : définir, retirer, verrou au lancement, délai d'inactivité. */
@Composable
private fun PinSettings() {
    val enabled = remember { mutableStateOf(AppLock.enabled) }
    val pin = remember { mutableStateOf("") }
    val msg = remember { mutableStateOf("") }
    val atStart = remember { mutableStateOf(AppLock.lockAtStart) }
    val idle = remember { mutableStateOf(AppLock.idleMinutes.toString()) }
    Card("Code d'accès") {
        Text(if (enabled.value) "Un code protège l'application." else "Aucun code défini.", color = C.Text2)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(pin.value, { pin.value = it.filter(Char::isDigit).take(8) }, label = { Text("Nouveau code (4 à 8 chiffres)") },
                singleLine = true, visualTransformation = PasswordVisualTransformation(), modifier = Modifier.width(260.dp))
            Button(onClick = {
                msg.value = when {
                    !AppLock.validPin(pin.value) -> "Le code doit contenir 4 à 8 chiffres."
                    AppLock.weakPin(pin.value) -> "Code trop évident : évitez les répétitions, suites et années."
                    else -> { AppLock.setPin(pin.value); enabled.value = true; "Code enregistré." }
                }
                pin.value = ""
            }) { Text("Définir") }
            if (enabled.value) TextButton(onClick = { AppLock.clear(); enabled.value = false; msg.value = "Code retiré." }) { Text("Retirer le code", color = C.Error) }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(atStart.value, { AppLock.lockAtStart = it; atStart.value = it })
            Text("Demander le code au lancement")
            Spacer(Modifier.width(24.dp))
            OutlinedTextField(idle.value, { v ->
                idle.value = v.filter(Char::isDigit).take(3); idle.value.toIntOrNull()?.let { AppLock.idleMinutes = it }
            }, label = { Text("Verrou après inactivité (min, 0 = jamais)") }, singleLine = true, modifier = Modifier.width(300.dp))
        }
        if (msg.value.isNotBlank()) Text(msg.value, color = C.Amber)
    }
}

/** Bloc titré du lanceur. */
@Composable
internal fun Card(title: String, content: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth().background(C.Surface, RoundedCornerShape(10.dp)).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, fontWeight = FontWeight.SemiBold, color = C.Cyan)
        content()
    }
}
