/*
 * Shows the panel for the active shell tab, chosen by the integer half of the target pair, and
 * hands each panel the shared engine and, where needed, the account. Panels that navigate get a
 * callback that writes tab. The repair and admin panels write into the caller's MutableState
 * holders, so a link request or a router reset changes state the caller owns.
 */
package com.obtelin.setup

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.setup.RouterAutoSetup

/** Contenu de l’onglet actif. */
@Composable
internal fun AnimatedContentScope.ShellTabContent(
    target: Pair<Int, String>,
    engine: SetupEngine,
    account: CloudAccount,
    tab: MutableState<Int>,
    linkDialog: MutableState<Boolean>,
    activeFleet: MutableState<FleetRouter?>,
    audit: MutableState<RouterAutoSetup.Audit?>,
    pass: MutableState<String>,
    connected: MutableState<Boolean>,
    linkMatch: MutableState<RouterIdentityKit.Match?>,
    preTab: MutableState<Int>,
    resetNotice: MutableState<String?>,
    host: MutableState<String>,
    resetAt: MutableState<Long>,
) {
    // Values with no branch, such as 1, show nothing in this scope.
    when (target.first) {
        0 -> RouterDashboard(engine, { tab.value = it })
        2 -> NetworkPanel(engine)
        3 -> TicketsPanel(engine, account)
        4 -> BandwidthPanel(engine)
        5 -> AccessPanel(engine, account)
        // onLinkFleet is passed only while no fleet router is active; once one is set the panel
        // gets null, so it can no longer open the link dialog.
        6 -> RemoteRepairPanel(
            engine, account,
            onLinkFleet = if (activeFleet.value == null) { { linkDialog.value = true } } else null)
        7 -> ExplorerPanel(engine)
        8 -> ConsolePanel(engine)
        9 -> ToolsPanel(engine, audit.value)
        10 -> WifiMonitorPanel(engine)
        11 -> PlansPanel(engine)
        12 -> SessionsMonitorPanel(engine)
        // Besides disconnecting, the reset clears the active fleet, link match and audit so no
        // data from the old router is kept, and stamps resetAt with the current epoch
        // milliseconds; host is rewritten to the factory address (OBTELIN_FACTORY_ADDR, otherwise
        // 192.168.88.1) only when defaults is true.
        13 -> RouterAdminPanel(
            engine, { pass.value = it },
            // Après un reset : déconnexion, retour à l’onglet 1 et recherche automatique du routeur.
            onResetDone = { mode, defaults ->
                connected.value = false
                activeFleet.value = null; linkMatch.value = null; audit.value = null
                preTab.value = 1
                resetNotice.value = "$mode Recherche automatique du routeur pendant 4 minutes…"
                if (defaults) host.value = System.getenv("OBTELIN_FACTORY_ADDR")?.ifBlank { null } ?: "192.168.88.1"
                resetAt.value = System.currentTimeMillis()
            })
        14 -> SecurityPanel(engine)
        15 -> DoctorPanel(engine, { tab.value = it })
        16 -> AssistPanel(engine, account, { tab.value = it })
        17 -> ConsoPanel(engine)
        18 -> LivePortalPanel(engine)
        19 -> BoostPanel(engine)
    }
}
