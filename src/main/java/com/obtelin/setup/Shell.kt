/*
 * The router shell once connected: the navigation over tabs 0..19 (NavItem under NavNode headings),
 * tab 1 the setup wizard, every other tab drawn by ShellTabContent; the doctor (tab 15) gathering
 * the verdicts other areas compute, and the assistant (tab 16) listing what can be done.
 */
package com.obtelin.setup

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** La navigation : chaque rubrique et ses onglets. */
internal val NAVIGATION: List<Pair<NavNode, List<NavItem>>> = listOf(
    NavNode("◆", "Routeur", "État, mise en service, sécurité") to listOf(
        NavItem("▪", "Tableau de bord", "État, courbes en direct, tickets", 0),
        NavItem("▪", "Mise en service", "Assistant : Internet, pont, Wi-Fi, portail", 1),
        NavItem("▪", "Administration", "Comptes, services, mode, sauvegardes", 13),
        NavItem("▪", "Sécurité", "Protections, sites bloqués, VPN", 14),
        NavItem("▪", "Docteur", "Tous les problèmes repérés", 15),
        NavItem("▪", "Assistant", "Que voulez-vous faire ?", 16),
    ),
    NavNode("◆", "Clients et ventes", "Tickets, forfaits, sessions") to listOf(
        NavItem("▪", "Tickets", "Générer, imprimer, vendre", 3),
        NavItem("▪", "Forfaits et comptes", "Offre, comptes nominatifs", 11),
        NavItem("▪", "Sessions en direct", "Temps restant, déconnexion", 12),
        NavItem("▪", "Consommation", "Volume par jour, quota", 17),
    ),
    NavNode("◆", "Réseau", "Carte, débit, accès") to listOf(
        NavItem("▪", "Carte du réseau", "Appareils, ports, réparations", 2),
        NavItem("▪", "Débit", "Ligne, files, clients dédiés", 4),
        NavItem("▪", "Accès et filtre", "FUP, liaisons, ports, sites", 5),
        NavItem("▪", "Wi-Fi", "Clients associés, rejoindre", 10),
        NavItem("▪", "Accès à distance", "Tunnel et réparation", 6),
        NavItem("▪", "Boost par tunnel", "Catégories de sites par un tunnel", 19),
    ),
    NavNode("◆", "Portail et fichiers", "Pages du hotspot, fichiers") to listOf(
        NavItem("▪", "Portail en direct", "Design, dossier, déploiement", 18),
        NavItem("▪", "Explorateur", "Menus et fichiers du routeur", 7),
    ),
    NavNode("◆", "Outils", "Console, ping, export, antenne") to listOf(
        NavItem("▪", "Console", "Commandes RouterOS", 8),
        NavItem("▪", "Outils", "Ping, export, antenne", 9),
    ),
)

/** Le routeur connecté : navigation à gauche, onglet à droite. */
@Composable
internal fun Shell(s: MainState, wizard: @Composable () -> Unit) {
    // The screen is split in two: a fixed 250 dp navigation column on the left and the tab area,
    // which takes all remaining width through weight(1f).
    Row(Modifier.fillMaxSize()) {
        // The navigation column has its own scroll state, so a long list of entries scrolls
        // without moving the tab area.
        Column(Modifier.width(250.dp).fillMaxHeight().background(C.Surface).verticalScroll(rememberScrollState()).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Headings and entries appear in the order NAVIGATION declares them, not in tab-number
            // order: under Routeur, tab 1 comes after 0 and is followed by 13.
            NAVIGATION.forEach { (node, items) ->
                Text("${node.icon} ${node.title}", color = C.Cyan, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 10.dp))
                items.forEach { i ->
                    val on = s.tab.value == i.tab
                    Column(Modifier.fillMaxWidth().background(if (on) C.Elevated else C.Surface, RoundedCornerShape(8.dp))
                        .clickable { s.tab.value = i.tab }.padding(horizontal = 10.dp, vertical = 6.dp)) {
                        Text(i.title, color = if (on) C.Text else C.Text2, fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal)
                        // Only the selected entry shows its hint line, so the column grows by one
                        // short line under the selection.
                        if (on) Text(i.hint, color = C.Muted, fontSize = 11.sp)
                    }
                }
            }
        }
        Box(Modifier.weight(1f).fillMaxHeight()) {
            // Tab 1 bypasses ShellTabContent and renders the wizard in its own scrolling column.
            // Every other tab goes through AnimatedContent keyed on the pair (tab, host). Changing
            // either one animates to new content; for example, a change of host while on tab 3
            // still replaces the tab.
            if (s.tab.value == 1) {
                val scroll = rememberScrollState()
                val hover = remember { mutableStateOf(false) }
                val scope = rememberCoroutineScope()
                // The pointer handler gets the same scroll state as verticalScroll, so both move
                // one position. The key Unit starts the handler once and keeps it across
                // recompositions.
                Column(Modifier.fillMaxSize().pointerInput(Unit) { awaitPointerEventScope { handleScrollDrag(hover, scroll, scope) } }
                    .verticalScroll(scroll).padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) { wizard() }
            } else AnimatedContent(s.tab.value to s.host.value) { target ->
                ShellTabContent(target, s.engine, s.account, s.tab, s.linkDialog, s.activeFleet, s.audit, s.pass, s.connected,
                    s.linkMatch, s.preTab, s.resetNotice, s.host, s.resetAt)
            }
        }
    }
}

/** Onglet 15 : les verdicts des autres onglets sur ce routeur, chacun vers l'onglet qui le règle. */
@Composable
internal fun DoctorPanel(engine: SetupEngine, goTo: (Int) -> Unit) {
    // A null value means an examination is running. Otherwise each entry holds the text, whether
    // it is a problem, and the tab that deals with it.
    val found = remember { mutableStateOf<List<Triple<String, Boolean, Int>>?>(null) } // texte, problème ?, onglet
    val scope = rememberCoroutineScope()
    // The first three sources are each wrapped in runCatching, so a source that fails adds no row
    // and the others are still reported.
    suspend fun examine() {
        val out = mutableListOf<Triple<String, Boolean, Int>>()
        // The network verdict counts as a problem when the link is not ok or DNS fails. Every map
        // warning counts as a problem. All of these rows point to tab 2.
        runCatching { engine.readNetworkMap() }.onSuccess { (_, map, net) ->
            net?.let { out += Triple("Internet : ${it.detail}", !it.ok || !it.dnsOk, 2) }
            map.warnings.forEach { out += Triple(it, true, 2) }
        }
        // Any verdict other than exactly "ligne stable" is flagged, and the row points to tab 4.
        runCatching { engine.lineQuality() }.onSuccess { out += Triple("Ligne : ${it.verdict}", it.verdict != "ligne stable", 4) }
        // Only the checks in state BAD are listed, each as a problem that points to tab 6. The
        // host comes from a freshly built CloudAccount, not from the signed-in one.
        runCatching { engine.remoteDiagnosis(CloudAccount().serverHost(), null) }.onSuccess { d ->
            d.checks.filter { it.state == RState.BAD }.forEach { out += Triple("Accès à distance : ${it.title} (${it.detail})", true, 6) }
        }
        // A service is listed only when it is both risky and still enabled; the row points to tab
        // 13.
        engine.routerServices().filter { it.risky && !it.disabled }.forEach { out += Triple("Service non chiffré ouvert : ${it.name}", true, 13) }
        // The clock always adds one row, pointing to tab 3. It is a problem when the local time is
        // unknown, its year is before 2025, the drift is unknown, or the drift exceeds 120 s. For
        // example, a drift of -150 gives 150 > 120, a problem; a drift of 30 in 2025 is OK.
        engine.routerClock().let { c -> out += Triple("Horloge : ${c.raw} · ${c.ntp}" + (c.driftSeconds?.let { " · écart $it s" } ?: ""),
            c.local == null || c.local.year < 2025 || (c.driftSeconds?.let { kotlin.math.abs(it) > 120 } ?: true), 3) }
        // Sorting by descending Boolean puts true (problems) first. The sort is stable, so each
        // group keeps the order in which the sources were read.
        found.value = out.sortedByDescending { it.second }
    }
    // The examination runs once, when the panel first enters composition.
    LaunchedEffect(Unit) { examine() }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Section("Docteur du routeur") {
            // While the result is null, only the waiting text is shown and the rest of the section
            // is skipped.
            val list = found.value ?: return@Section Text("Examen du routeur…", color = C.Muted)
            // This message appears only when nothing is flagged; the OK rows are still listed
            // below it.
            if (list.none { it.second }) Text("Aucun problème repéré.", color = C.Success)
            list.forEach { (text, bad, tab) ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(if (bad) "Problème" else "OK", color = if (bad) C.Amber else C.Success, fontWeight = FontWeight.SemiBold, modifier = Modifier.width(90.dp))
                    Text(text, modifier = Modifier.weight(1f))
                    // Only problem rows get a link to the tab that handles them.
                    if (bad) TextButton(onClick = { goTo(tab) }) { Text("Ouvrir l'onglet") }
                }
            }
            // The result is reset to null first, so the waiting text shows during the rerun. The
            // rerun lives in the panel's own scope and is cancelled if the panel leaves
            // composition.
            Button(onClick = { found.value = null; scope.launch { examine() } }) { Text("Examiner à nouveau") }
        }
    }
}

/** Onglet 16 : le compte, le routeur, puis « que voulez-vous faire ? » (les entrées de la navigation). */
@Composable
internal fun AssistPanel(engine: SetupEngine, account: CloudAccount, goTo: (Int) -> Unit) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The router is named by its identity when that is not blank, otherwise by the configured
        // host, otherwise by an empty string.
        Text("Compte ${account.lastEmail} · routeur ${engine.fingerprint?.identity?.ifBlank { null } ?: engine.config?.host.orEmpty()}", color = C.Text2)
        Section("Que voulez-vous faire ?") {
            // Every entry from all headings is flattened in navigation order, leaving out tab 16
            // itself, so 19 shortcuts are listed.
            NAVIGATION.flatMap { it.second }.filter { it.tab != 16 }.forEach { i ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = { goTo(i.tab) }, modifier = Modifier.width(240.dp)) { Text(i.title) }
                    Text(i.hint, color = C.Text2)
                }
            }
        }
    }
}
