/*
 * Tab 2, the network: the map NetworkMap.build draws from NetworkMap.tables (its sections with
 * their verdicts, warnings, portal fixes, the router's own Internet test and « Réparer le DNS »),
 * then the live devices: a TopoLive every 5 s, the tree of TopoKit.layout with each port's traffic,
 * the search, the actions on the chosen device, the full map window and the CSV inventory. The
 * panel has no cloud account: the window gets FleetService(CloudAccount()) for the remote web path.
 */
package com.obtelin.setup

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obtelin.ticket.data.setup.RouterAutoSetup
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Les tables de la carte (un menu illisible est absent), la carte, et le test Internet du routeur (null sans WAN repéré). */
internal suspend fun SetupEngine.readNetworkMap(): Triple<Map<String, List<Map<String, String>>>, NetMap, InternetCheck?> {
    // Each path in NetworkMap.tables is read in turn, and a path whose read fails is dropped, so
    // the map has keys only for the menus that could be read; if /system/identity fails, for
    // example, loadMap later finds no key and shows an empty identity.
    val t = NetworkMap.tables.mapNotNull { p -> client.listTable(p).getOrNull()?.let { p to it } }.toMap()
    // A failure to find the router's Internet interface gives a null check and skips
    // checkInternet, so the test line is simply not drawn.
    val check = runCatching { internetInterface() }.getOrNull()?.let { checkInternet(it) }
    // Names are judged only when the Internet answers: otherwise a DNS failure says nothing more.
    return Triple(t, NetworkMap.build(t, dnsOk = check?.takeIf { it.ok }?.dnsOk), check)
}

/** L'inventaire CSV des appareils dans Documents/ObteLin Setup/reseau ; rend le fichier. */
internal fun saveDevicesCsv(devices: List<LanDevice>, online: (LanDevice) -> Boolean): File {
    // The folder under the user's home is created on each export; mkdirs does nothing if it
    // already exists.
    val dir = File(System.getProperty("user.home"), "Documents/ObteLin Setup/reseau").apply { mkdirs() }
    // The file name carries the export time to the second (year-month-day_hour-minute-second), so
    // exports made in different seconds do not overwrite one another.
    return File(dir, "appareils_${LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"))}.csv")
        .apply { writeText(CartoKit.csv(devices, online), Charsets.UTF_8) }
}

/**
 * Holds all of the tab's state in remembered holders. The map is loaded once through onAct, and
 * the device snapshot is refreshed every 5 s. Rates between the previous and current snapshots
 * drive both the tree and the full map window, which receives the same holders.
 */
@Composable
internal fun NetworkPanel(engine: SetupEngine) {
    val scope = rememberCoroutineScope()
    val map = remember { mutableStateOf<NetMap?>(null) }
    val check = remember { mutableStateOf<InternetCheck?>(null) }
    val identity = remember { mutableStateOf("") }
    val board = remember { mutableStateOf("") }
    val dnsServers = remember { mutableStateOf("") }
    val devices = remember { mutableStateOf<List<LanDevice>>(emptyList()) }
    val pings = remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    val portPass = remember { mutableStateOf<List<String>>(emptyList()) }
    val busy = remember { mutableStateOf(false) }
    // A message paired with a flag: true draws it in the success colour, false in the error
    // colour.
    val msg = remember { mutableStateOf("" to true) }
    // The latest and the preceding live snapshots; per-port traffic is always computed from prev
    // to live, so it needs two refreshes before it means anything.
    val live = remember { mutableStateOf(NO_LIVE) }
    val prev = remember { mutableStateOf(NO_LIVE) }
    val fullMap = remember { mutableStateOf(false) }
    val query = remember { mutableStateOf("") }
    val selected = remember { mutableStateOf<String?>(null) }
    // Remembered so the panel builds one FleetService for its whole life, shared by the window and
    // the web action.
    val fleet = remember { FleetService(CloudAccount()) }
    // Called with a label and a suspending block that returns the message text; it receives busy
    // and msg along with the live holders.
    val onAct = remember { NetworkLivePanelScopeAction(scope, busy, msg, engine, devices, portPass, live, prev) }
    // Fills map, check, identity and board from a single readNetworkMap call, so all four always
    // come from the same read.
    suspend fun loadMap() {
        val (t, m, c) = engine.readNetworkMap()
        map.value = m; check.value = c
        // The first row's name, or empty when the table was unreadable or has no rows; layout then
        // receives the empty identity.
        identity.value = t["/system/identity"]?.firstOrNull()?.get("name").orEmpty()
        board.value = t["/system/resource"]?.firstOrNull()?.get("board-name").orEmpty()
    }
    // Runs once when the panel first appears; the device list stays empty until the first live
    // refresh.
    LaunchedEffect(Unit) { onAct("Carte du réseau") { loadMap(); "carte du réseau lue" } }
    // The first refresh comes only after a 5 s wait. Failures are swallowed so that one bad read
    // does not stop the loop, and leaving the composition cancels it.
    LaunchedEffect(Unit) {
        while (true) { delay(5_000); runCatching { refreshLive(engine, devices, portPass, live, prev) } }
    }
    // Used as a (LanDevice) -> Boolean predicate by the list dots, the row colours and the CSV
    // export.
    val online = OnlineFilter(live.value, pings)
    // One entry per port of the current snapshot; the value is a pair (received, sent) fed to the
    // edge thickness and the port cards.
    val rates = live.value.ports.keys.associateWith { TopoKit.rate(prev.value, live.value, it) }
    // The window is composed alongside the panel while fullMap is true and gets the same state
    // holders, so both show the same devices.
    if (fullMap.value) NetworkLivePanelWindow(MaterialTheme.colorScheme, live.value, rates, engine, scope, fleet, identity, board,
        devices, pings, portPass, busy, msg, live, prev, fullMap)

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Nothing is drawn while the message text is blank.
        if (msg.value.first.isNotBlank()) Text(msg.value.first, color = if (msg.value.second) C.Success else C.Error)
        // The map part appears only after a load has set map; if the first load fails, only the
        // device section is shown.
        map.value?.let { m ->
            check.value?.let { Text("Internet (test du routeur) : ${it.detail}", color = if (it.ok) C.Success else C.Amber) }
            m.warnings.forEach { Text("Attention : $it", color = C.Amber) }
            // Drawn only when at least one portal point can be fixed.
            if (m.fixable > 0) Text("${m.fixable} point(s) du portail à corriger avec l'assistant.", color = C.Amber)
            m.sections.forEach { s ->
                Section(s.title) {
                    s.rows.forEach { r ->
                        Row {
                            Text(r.label, fontWeight = FontWeight.SemiBold, modifier = Modifier.width(220.dp))
                            // Each verdict maps to one colour: OK success, WARN amber, BAD error,
                            // INFO secondary text.
                            Text(r.value, color = when (r.state) { NetState.OK -> C.Success; NetState.WARN -> C.Amber; NetState.BAD -> C.Error; NetState.INFO -> C.Text2 })
                        }
                    }
                    // Only a section of kind "wan" gets the DNS field and the repair button.
                    if (s.kind == "wan") Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(dnsServers.value, { dnsServers.value = it }, label = { Text("Serveurs DNS (vide : 1.1.1.1,8.8.8.8)") }, singleLine = true, modifier = Modifier.width(300.dp))
                        // Disabled while busy. The map is re-read after the repair, and the
                        // message returned by repairDns becomes the status line.
                        Button(enabled = !busy.value, onClick = { onAct("Réparer le DNS") { RouterAutoSetup.repairDns(engine.client, dnsServers.value).also { loadMap() } } }) { Text("Réparer le DNS") }
                    }
                }
            }
        }
        Section("Appareils du réseau") {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(query.value, { query.value = it }, label = { Text("Rechercher (nom, IP, MAC, marque, port)") }, singleLine = true, modifier = Modifier.width(320.dp))
                Button(onClick = { fullMap.value = true }) { Text("Carte complète") }
                // Writes the file synchronously on the click. The path or the error goes into msg,
                // and the button stays disabled while there are no devices.
                TextButton(enabled = devices.value.isNotEmpty(), onClick = {
                    msg.value = runCatching { "Inventaire enregistré : ${saveDevicesCsv(devices.value, online).path}" to true }.getOrElse { "Export : échec, ${it.message}" to false }
                }) { Text("Exporter en CSV") }
                // A manual refresh outside the 5 s loop, with errors ignored; it shifts live into
                // prev just as the loop does.
                TextButton(enabled = !busy.value, onClick = { scope.launch { runCatching { refreshLive(engine, devices, portPass, live, prev) } } }) { Text("Actualiser") }
            }
            val (nodes, edges) = TopoKit.layout(identity.value, board.value, devices.value)
            // Search runs only on a non-blank query; each hit is a node id with an optional MAC.
            val hits = if (query.value.isBlank()) emptyList() else TopoKit.search(nodes, query.value)
            if (devices.value.isEmpty()) Text("Aucun appareil lu pour l'instant.", color = C.Muted)
            else Box(Modifier.horizontalScroll(rememberScrollState())) {
                // Each card cell is w by h in dp. With a highest slot of 3, cols is 4, so the
                // canvas is 800 by 360 dp.
                val w = 200f; val h = 120f
                // An empty node list gives one column.
                val cols = (nodes.maxOfOrNull { it.slot } ?: 0f) + 1
                Box(Modifier.size((cols * w).dp, (3 * h).dp)) {
                    // Lookup table used to find both ends of each edge by id.
                    val byId = nodes.associateBy { it.id }
                    Canvas(Modifier.matchParentSize()) {
                        edges.forEach { e ->
                            val a = byId[e.from] ?: return@forEach; val z = byId[e.to] ?: return@forEach
                            // Only edges leaving the router get thicker with traffic, using the
                            // level of the larger of received and sent; a port with no rate gets
                            // level 0.
                            val lvl = if (e.from == "router") rates[e.port]?.let { TopoKit.level(maxOf(it.first, it.second)) } ?: 0 else 0
                            // The line runs from the bottom of the parent card (row*h + 90, the
                            // card height) to the top of the child card, both centred on their
                            // slot. Slot 1 gives x = 300 dp, and level 2 gives 1.5 + 4 = 5.5 dp of
                            // thickness.
                            drawLine(if (e.from == "router") C.Cyan else accessColor(e.access), Offset(((a.slot + 0.5f) * w).dp.toPx(), (a.row * h + 90).dp.toPx()),
                                Offset(((z.slot + 0.5f) * w).dp.toPx(), (z.row * h).dp.toPx()), (1.5f + 2 * lvl).dp.toPx())
                        }
                    }
                    nodes.forEach { n ->
                        val hit = hits.any { it.first == n.id }
                        // The card starts 8 dp into its cell and is 16 dp narrower, leaving an 8
                        // dp gap on each side.
                        Column(Modifier.offset((n.slot * w + 8).dp, (n.row * h).dp).size((w - 16).dp, 90.dp)
                            .background(if (n.kind == NodeKind.ROUTER) C.Magenta else C.Elevated, RoundedCornerShape(8.dp))
                            .border(if (hit) 2.dp else 1.dp, if (hit) C.Amber else n.device?.let { accessColor(it.access) } ?: C.Outline, RoundedCornerShape(8.dp))
                            .clickable { selected.value = n.device?.mac ?: n.clients.firstOrNull()?.mac }.padding(6.dp)) {
                            Text(n.label, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(n.sub, color = C.Text2, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // Only port cards show traffic, and only when the snapshot has that
                            // port.
                            if (n.kind == NodeKind.PORT) rates[n.port]?.let { (rx, tx) -> Text("↓ ${EquipmentKit.bits(rx)} ↑ ${EquipmentKit.bits(tx)}", color = C.Cyan, fontSize = 12.sp) }
                            if (n.clients.isNotEmpty()) Text(n.clients.joinToString { DeviceKit.display(it) }, color = C.Text2, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
            }
            // Les appareils trouvés, sinon tous ; un clic les choisit.
            val shown = if (query.value.isBlank()) devices.value else hits.mapNotNull { (id, mac) ->
                devices.value.firstOrNull { it.mac == (mac ?: nodes.firstOrNull { n -> n.id == id }?.device?.mac) } }.distinct()
            // For a hit without a MAC, shown falls back to the MAC of the hit node's device;
            // distinct keeps a device found through two nodes once.
            shown.forEach { d ->
                Text((if (online(d)) "● " else "○ ") + "${DeviceKit.display(d)} · ${d.ip.ifBlank { "—" }} · ${d.port.ifBlank { "?" }} · ${d.access.label}",
                    color = if (d.mac == selected.value) C.Cyan else if (online(d)) C.Text else C.Muted,
                    modifier = Modifier.clickable { selected.value = d.mac })
            }
            // The actions box follows the selected MAC, so it vanishes if that device drops out of
            // the list.
            devices.value.firstOrNull { it.mac == selected.value }?.let { d ->
                Box(Modifier.background(C.Elevated, RoundedCornerShape(8.dp)).padding(10.dp)) {
                    // The last callback adds each ping result to pings under the device's MAC,
                    // which OnlineFilter reads on the next recomposition.
                    DeviceActions(d, devices.value, engine, live.value, pings.value, portPass.value, busy.value, onAct,
                        { x, m -> onAct("Interface web") { networkLivePanelWebAction(engine, fleet, x, m) } },
                        { mac, n -> pings.value = pings.value + (mac to n) })
                }
            }
        }
    }
}
