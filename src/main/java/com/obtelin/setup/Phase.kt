/*
 * Holds the ordered stages the app passes through, private to this file.
 */
package com.obtelin.setup

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private enum class Phase { SPLASH, LOGIN, GATE, MAIN }

/** Démarrage : une fenêtre « ObteLin Setup » qui parcourt les étapes SPLASH → LOGIN → GATE → MAIN. */
fun main() = androidx.compose.ui.window.application {
    // Clôt l'installation lancée au démarrage précédent (bilan de santé) ou en signale le retour arrière.
    remember { AppUpdater.afterStart()?.let { (v, log) -> AppUpdater.message = "Mise à jour $v installée. $log".trim() } }
    androidx.compose.ui.window.Window(
        onCloseRequest = { AppUpdater.onExit(); exitApplication() }, title = "ObteLin Setup",
        state = androidx.compose.ui.window.rememberWindowState(width = 1200.dp, height = 800.dp),
    ) { ObteLinApp() }
}

@Composable
internal fun ObteLinApp(account: CloudAccount = remember { CloudAccount() }) {
    var phase by remember { mutableStateOf(Phase.SPLASH) }
    var idle by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { AppLock.installTracker() }
    // Le verrou revient après l'inactivité réglée (idleMinutes).
    LaunchedEffect(phase) {
        while (phase == Phase.MAIN) {
            delay(5_000)
            if (AppLock.idleExpired()) { idle = true; phase = Phase.GATE }
        }
    }
    MaterialTheme(colorScheme = darkColorScheme(primary = C.Cyan, secondary = C.Magenta, background = C.Navy,
        surface = C.Surface, error = C.Error, onSurface = C.Text, onBackground = C.Text)) {
        Surface(Modifier.fillMaxSize(), color = C.Navy, contentColor = C.Text) {
            when (phase) {
                Phase.SPLASH -> Splash { phase = Phase.LOGIN }
                Phase.LOGIN -> LoginScreen(account) { phase = Phase.GATE }
                Phase.GATE ->
                    if (AppLock.enabled && (AppLock.lockAtStart || idle)) PinGate { idle = false; phase = Phase.MAIN }
                    else LaunchedEffect(Unit) { phase = Phase.MAIN }
                Phase.MAIN -> SetupMain(account)
            }
        }
    }
}

/** Écran d'accueil : des points qui dérivent (SplashNode), puis la connexion. */
@Composable
private fun Splash(done: () -> Unit) {
    val rnd = remember { java.util.Random(7) }
    var nodes by remember {
        mutableStateOf(List(40) {
            SplashNode(rnd.nextFloat(), rnd.nextFloat(), (rnd.nextFloat() - .5f) / 300, (rnd.nextFloat() - .5f) / 300, 2f + rnd.nextFloat() * 4)
        })
    }
    LaunchedEffect(Unit) {
        repeat(60) {
            delay(30)
            nodes = nodes.map { n -> n.copy(x = (n.x + n.vx + 1f) % 1f, y = (n.y + n.vy + 1f) % 1f) }
        }
        done()
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            nodes.forEach { drawCircle(C.Cyan.copy(alpha = .6f), it.r, Offset(it.x * size.width, it.y * size.height)) }
        }
        Text("ObteLin Setup", fontSize = 34.sp, fontWeight = FontWeight.Bold, color = C.Text)
    }
}

/** Connexion au compte cloud ; reste ici tant que l'accès est refusé, avec le motif. */
@Composable
private fun LoginScreen(account: CloudAccount, granted: () -> Unit) {
    var email by remember { mutableStateOf(account.lastEmail) }
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Text("Connexion au compte ObteLin", fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(16.dp))
        OutlinedTextField(email, { email = it }, label = { Text("E-mail") }, singleLine = true, modifier = Modifier.width(360.dp))
        OutlinedTextField(password, { password = it }, label = { Text("Mot de passe") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(), modifier = Modifier.width(360.dp))
        Spacer(Modifier.height(12.dp))
        Button(enabled = !busy && email.isNotBlank() && password.isNotEmpty(), onClick = {
            busy = true; error = ""
            scope.launch {
                val refusal = withContext(Dispatchers.IO) { account.entitle(email, password) }
                busy = false
                if (refusal == null) granted() else error = refusal
            }
        }) { Text(if (busy) "Connexion…" else "Se connecter") }
        if (error.isNotBlank()) Text(error, color = C.Error, modifier = Modifier.padding(top = 12.dp).width(420.dp))
    }
}

/** Verrou par code : vérifie le code, et pendant un blocage donne l'attente et les essais restants. */
@Composable
private fun PinGate(unlocked: () -> Unit) {
    var pin by remember { mutableStateOf("") }
    var msg by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Text("Application verrouillée", fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(16.dp))
        OutlinedTextField(pin, { pin = it.filter(Char::isDigit).take(8) }, label = { Text("Code d'accès") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(), modifier = Modifier.width(240.dp))
        Spacer(Modifier.height(12.dp))
        Button(enabled = pin.length >= 4, onClick = {
            if (AppLock.verify(pin)) unlocked() else {
                val wait = AppLock.waitMs()
                msg = if (wait > 0) "Trop d'échecs : réessayez dans ${(wait + 999) / 1000} s."
                else "Code incorrect : ${AppLock.triesLeft()} essai(s) avant blocage."
            }
            pin = ""
        }) { Text("Déverrouiller") }
        if (msg.isNotBlank()) Text(msg, color = C.Error, modifier = Modifier.padding(top = 12.dp))
    }
}
