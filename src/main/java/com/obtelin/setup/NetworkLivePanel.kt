/*
 * The live devices of tab 2 and of the full map window: the readers (LanDevices from DeviceKit's
 * tables, a TopoLive snapshot, the ports without portal, the jpc-eq-* queues), the device actions
 * (access by ip-binding `jpc @group`, a temporary stamp undone by a scheduler at the router's own
 * clock, an equipment cap, the web page locally or through the remote router) and DeviceActions,
 * their buttons. networkLivePanelAct runs one action, reports it and reads everything again.
 */
package com.obtelin.setup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.width
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.awt.Desktop
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Préfixe des planificateurs qui défont un accès temporaire (`jpc-tmp-<groupe>`). */
const val STAMP_TASK = "jpc-tmp-"

/** Instantané vide, avant la première lecture. */
val NO_LIVE = TopoLive(emptyMap(), emptySet(), emptyMap(), emptyMap(), 0L)

/** Les appareils du réseau local, d'après les tables de [DeviceKit.TABLES] (une table illisible compte comme vide). */
suspend fun SetupEngine.lanDevices(): List<LanDevice> =
    DeviceKit.build(DeviceKit.TABLES.associateWith { client.listTable(it).getOrDefault(emptyList()) })

/** Les ports passés « sans portail ». */
suspend fun SetupEngine.freePorts(): List<String> = ports().filter { it.mode == PortMode.FREE }.map { it.iface }

/** Les files `jpc-eq-*`, par groupe d'équipement. */
suspend fun equipmentQueues(engine: SetupEngine): Map<String, EqQueue> =
    engine.client.listTable("/queue/simple").getOrThrow().filter { it["name"].orEmpty().startsWith("jpc-eq-") }.associate { r ->
        val (up, down) = EquipmentKit.pair(r["rate"])
        r["name"]!!.removePrefix("jpc-eq-") to EqQueue(r[".id"].orEmpty(), r["name"]!!, r["max-limit"].orEmpty(),
            r["target"].orEmpty().split(',').map { it.substringBefore('/') }.filter { it.isNotBlank() }, up, down)
    }

/** État vivant : compteurs des ports, MAC présentes (ARP), files d'équipements, accès temporaires (groupe → fin). */
suspend fun topoLive(engine: SetupEngine): TopoLive = TopoLive(
    fetchInterfaces(engine).associate { r ->
        r["name"].orEmpty() to PortStat(r["name"].orEmpty(), r["type"].orEmpty(), r["running"] == "true",
            r["rx-byte"]?.toLongOrNull() ?: 0L, r["tx-byte"]?.toLongOrNull() ?: 0L, r["comment"].orEmpty())
    },
    TopoKit.present(fetchArpTable(engine)),
    fetchEqQueues(engine),
    fetchSchedulers(engine).filter { it["name"].orEmpty().startsWith(STAMP_TASK) }
        .associate { it["name"]!!.removePrefix(STAMP_TASK) to "${it["start-date"].orEmpty()} ${it["start-time"].orEmpty()}".trim() },
    System.currentTimeMillis(),
)

/** Relit tout : l'instantané courant devient le précédent (pour les débits). */
internal suspend fun refreshLive(engine: SetupEngine, devices: MutableState<List<LanDevice>>, portPass: MutableState<List<String>>,
                                 live: MutableState<TopoLive>, prev: MutableState<TopoLive>) {
    val cur = topoLive(engine)
    prev.value = live.value; live.value = cur
    devices.value = engine.lanDevices(); portPass.value = engine.freePorts()
}

/** L'appareil et, pour un équipement, ceux de son groupe. */
private fun withAttached(d: LanDevice, devices: List<LanDevice>) =
    listOf(d) + if (d.kind == DeviceKind.ROUTER) DeviceKit.attached(d, devices) else emptyList()

/** Accès (sans portail, bloqué, portail) par ip-binding `jpc @groupe` ; un équipement entraîne son groupe. */
suspend fun SetupEngine.setDeviceAccess(d: LanDevice, type: BindType, devices: List<LanDevice>): String {
    val all = withAttached(d, devices)
    all.forEach { addBinding(it.mac, "", type, "@" + DeviceKit.equipmentGroup(d)) }
    return DeviceKit.display(d) + (if (all.size > 1) " et ${all.size - 1} appareil(s)" else "") + " : " + type.label.lowercase()
}

/**
 * Accès sans portail pendant [minutes] : liaison(s) du groupe, puis un planificateur qui les remet
 * au portail à l'heure du routeur (lue sur /system/clock, écrite dans son propre format de date).
 */
suspend fun SetupEngine.stampDevice(d: LanDevice, devices: List<LanDevice>, minutes: Long): String {
    val g = DeviceKit.equipmentGroup(d); val task = STAMP_TASK + g
    val clock = client.listTable("/system/clock").getOrThrow().firstOrNull().orEmpty()
    val date = clock["date"].orEmpty()
    val end = (TopoKit.routerClock(date, clock["time"].orEmpty()) ?: error("horloge du routeur illisible")).plusMinutes(minutes)
    setDeviceAccess(d, BindType.BYPASSED, devices)
    val row = mapOf("start-date" to TopoKit.routerDate(end, date.contains('-')), "start-time" to "%tT".format(end), "interval" to "0s",
        "on-event" to TopoKit.revertScript(g, task), "policy" to "read,write,test", "comment" to "ObteLin : accès temporaire de ${DeviceKit.display(d)}")
    val id = fetchSchedulers(this).firstOrNull { it["name"] == task }?.get(".id")
    if (id != null) client.setRow("/system/scheduler", id, row).getOrThrow()
    else client.addRow("/system/scheduler", row + ("name" to task)).getOrThrow()
    return "${DeviceKit.display(d)} sans portail jusqu'au ${row["start-date"]} à ${row["start-time"]} (heure du routeur)"
}

/** Plafond `up/down` d'un équipement et de son groupe (file `jpc-eq-<groupe>`) ; [speed] vide : plafond retiré. */
suspend fun SetupEngine.capEquipment(eq: LanDevice, devices: List<LanDevice>, speed: String): String {
    val name = EquipmentKit.queueName(DeviceKit.equipmentGroup(eq))
    val old = client.listTable("/queue/simple").getOrThrow().firstOrNull { it["name"] == name }?.get(".id")
    if (speed.isBlank()) {
        old?.let { client.removeRow("/queue/simple", it).getOrThrow() }
        return "${DeviceKit.display(eq)} : plus de plafond"
    }
    val targets = EquipmentKit.targets(eq, DeviceKit.attached(eq, devices)).ifEmpty { error("aucune adresse IP connue pour ${DeviceKit.display(eq)}") }
    val row = mapOf("target" to targets.joinToString(",") { "$it/32" }, "max-limit" to speed, "comment" to "ObteLin : plafond de ${DeviceKit.display(eq)}")
    if (old != null) client.setRow("/queue/simple", old, row).getOrThrow() else client.addRow("/queue/simple", row + ("name" to name)).getOrThrow()
    return "${DeviceKit.display(eq)} plafonné à $speed (${targets.size} adresse(s))"
}

/** Présent : MAC dans l'ARP du dernier relevé, ou réponse à un ping. */
internal fun networkLivePanelOnline(cur: TopoLive, pingsState: MutableState<Map<String, Int>>, d: LanDevice): Boolean =
    d.mac.uppercase() in cur.present || (pingsState.value[d.mac] ?: 0) > 0

/** Lance une action de la carte : occupé, message (texte, réussite), puis tout est relu. */
internal fun networkLivePanelAct(
    scope: CoroutineScope, busy: MutableState<Boolean>, msg: MutableState<Pair<String, Boolean>>, engine: SetupEngine,
    devices: MutableState<List<LanDevice>>, portPass: MutableState<List<String>>, live: MutableState<TopoLive>, prev: MutableState<TopoLive>,
    label: String, block: suspend () -> String,
) {
    scope.launch {
        busy.value = true; msg.value = "$label…" to true
        msg.value = runCatching { block() }.fold({ it to true }, { "$label : échec, ${it.message}" to false })
        runCatching { refreshLive(engine, devices, portPass, live, prev) }
        busy.value = false
    }
}

/** [networkLivePanelAct] liée à ses états, telle que la carte l'appelle : (libellé, action). */
internal class NetworkLivePanelScopeAction(
    private val scope: CoroutineScope, private val busy: MutableState<Boolean>, private val msg: MutableState<Pair<String, Boolean>>,
    private val engine: SetupEngine, private val devices: MutableState<List<LanDevice>>, private val portPass: MutableState<List<String>>,
    private val live: MutableState<TopoLive>, private val prev: MutableState<TopoLive>,
) : (String, suspend () -> String) -> Unit {
    override fun invoke(label: String, block: suspend () -> String) =
        networkLivePanelAct(scope, busy, msg, engine, devices, portPass, live, prev, label, block)
}

/**
 * Page web de l'appareil. LOCAL : le navigateur va à son IP (https pour les modèles qui le
 * préfèrent). REMOTE (routeur ouvert par la flotte) : une règle dst-nat `jpc-web` envoie vers
 * l'appareil le port 80 du routeur sur son tunnel, où mène la redirection web de la flotte ; elle
 * remplace la précédente. AUTO : REMOTE quand le routeur est ouvert à distance.
 */
internal suspend fun networkLivePanelWebAction(engine: SetupEngine, fleet: FleetService, d: LanDevice, mode: WebPath): String {
    require(AccessKit.validIp(d.ip)) { "${DeviceKit.display(d)} n'a pas d'adresse IP connue" }
    val https = EquipmentKit.prefersHttps(d)
    val scheme = if (https) "https" else "http"
    val r = engine.remote
    val url = if (mode == WebPath.LOCAL || (mode == WebPath.AUTO && r == null)) "$scheme://${d.ip}/" else {
        r ?: error("routeur ouvert en local : pas de chemin à distance")
        require(r.tunnelIp.isNotBlank()) { "adresse de tunnel de ${r.label} inconnue" }
        val web = fleet.call { fleet.vps.getRedirections(r.id) }.getOrNull()?.let { rd ->
            rd.redirections.firstOrNull { it.service == "webfig" && it.active }?.let { "${rd.vpsHost ?: r.vpsHost}:${it.publicPort}" }
        } ?: effective(r).endpoints().web ?: error("accès web à distance non installé pour ${r.label}")
        val nat = "/ip/firewall/nat"
        engine.client.listTable(nat).getOrThrow().filter { it["comment"] == "jpc-web" }.forEach { engine.client.removeRow(nat, it[".id"]!!).getOrThrow() }
        engine.client.addRow(nat, mapOf("chain" to "dstnat", "protocol" to "tcp", "dst-address" to r.tunnelIp, "dst-port" to "80",
            "action" to "dst-nat", "to-addresses" to d.ip, "to-ports" to if (https) "443" else "80", "comment" to "jpc-web")).getOrThrow()
        "$scheme://$web/"
    }
    runCatching { Desktop.getDesktop().browse(URI(url)) }
    return "Interface web de ${DeviceKit.display(d)} : $url"
}

/** Les gestes sur un appareil (onglet 2 et carte complète) ; [onPinged] reçoit (MAC, réponses). */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun DeviceActions(
    d: LanDevice, devices: List<LanDevice>, engine: SetupEngine, cur: TopoLive, pings: Map<String, Int>, portPass: List<String>,
    busy: Boolean, onAct: (String, suspend () -> String) -> Unit, onInterface: (LanDevice, WebPath) -> Unit,
    onPinged: (String, Int) -> Unit = { _, _ -> },
) {
    val name = remember(d.mac) { mutableStateOf(DeviceKit.display(d)) }
    val g = DeviceKit.equipmentGroup(d)
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("${DeviceKit.display(d)} · ${d.ip.ifBlank { "sans IP" }} · ${d.mac} · ${d.port.ifBlank { "port ?" }} · ${d.kind.label} · ${d.access.label}" +
            (if (d.kind == DeviceKind.ROUTER) " · ${EquipmentKit.model(d)}" else "") + (pings[d.mac]?.let { " · ping $it/4" } ?: ""), fontWeight = FontWeight.SemiBold)
        cur.temporary[g]?.let { Text("Accès temporaire jusqu'au $it (groupe $g)", color = C.Amber) }
        cur.queues[g]?.let { q -> Text("Plafond ${q.rate} · en ce moment ${EquipmentKit.bits(q.currentUp)} / ${EquipmentKit.bits(q.currentDown)}", color = C.Text2) }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            OutlinedTextField(name.value, { name.value = it }, label = { Text("Nom sur ce PC") }, singleLine = true, modifier = Modifier.width(200.dp))
            TextButton(enabled = !busy, onClick = { onAct("Renommer") { DeviceNames.set(d.mac, name.value); "nom de ${d.mac} : ${name.value.ifBlank { "celui du routeur" }}" } }) { Text("Renommer") }
            BindType.entries.forEach { t -> TextButton(enabled = !busy, onClick = { onAct(t.label) { engine.setDeviceAccess(d, t, devices) } }) { Text(t.label) } }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            listOf(60L to "1 h", 180L to "3 h", 1440L to "1 jour").forEach { (m, l) ->
                TextButton(enabled = !busy, onClick = { onAct("Accès temporaire") { engine.stampDevice(d, devices, m) } }) { Text("Sans portail $l") }
            }
            TextButton(enabled = !busy && d.ip.isNotBlank(), onClick = {
                onAct("Ping") { engine.client.ping(d.ip, 4).getOrThrow().also { onPinged(d.mac, it) }.let { "${DeviceKit.display(d)} : $it/4 réponses" } }
            }) { Text("Ping") }
            if (d.port.startsWith("ether")) {
                val free = d.port in portPass
                TextButton(enabled = !busy, onClick = { onAct("Port ${d.port}") { engine.setPortMode(d.port, !free) } }) {
                    Text(if (free) "Remettre ${d.port} derrière le portail" else "Port ${d.port} sans portail")
                }
            }
            WebPath.entries.forEach { m ->
                TextButton(enabled = !busy && d.ip.isNotBlank(), onClick = { onInterface(d, m) }) {
                    Text(when (m) { WebPath.AUTO -> "Interface web"; WebPath.LOCAL -> "Web (local)"; WebPath.REMOTE -> "Web (à distance)" })
                }
            }
        }
        if (d.kind == DeviceKind.ROUTER) FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Plafond du groupe $g :", color = C.Text2)
            EquipmentKit.SPEEDS.forEach { s ->
                TextButton(enabled = !busy, onClick = { onAct("Plafond") { engine.capEquipment(d, devices, s) } }) { Text(s.ifBlank { "libre" }) }
            }
        }
    }
}
