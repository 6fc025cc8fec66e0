/*
 * The full network map drawn from CartoKit.layout: filter chips (CFilter), then the boxes, the
 * links (a port's link thickens with its traffic, TopoKit.level) and the nodes at their places,
 * in a surface that scrolls both ways. A click on a device shows its actions (DeviceActions).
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
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Couleur d'un accès (liens, cadres, pastilles). */
internal fun accessColor(a: DeviceAccess?): Color = when (a) {
    // Colours follow the access of the device. A null or any other value gets the outline colour.
    DeviceAccess.BYPASSED -> C.Amber
    DeviceAccess.BLOCKED -> C.Error
    DeviceAccess.CONNECTED -> C.Success
    DeviceAccess.PORTAL -> C.Cyan
    else -> C.Outline
}

@Composable
internal fun CartographyView(
    identity: String,
    board: String,
    devices: List<LanDevice>,
    cur: TopoLive,
    portRates: Map<String, Pair<Long, Long>>,
    pings: Map<String, Int>,
    portPass: List<String>,
    busy: Boolean,
    isOnline: (LanDevice) -> Boolean,
    engine: SetupEngine,
    onAct: (String, suspend () -> String) -> Unit,
    onInterface: (LanDevice, WebPath) -> Unit,
    onClose: () -> Unit,
) {
    // The selection is kept as a MAC, not as a device object, so it still matches after the device
    // list is refreshed.
    val filter = remember { mutableStateOf(CFilter.ALL) }
    val selected = remember { mutableStateOf<String?>(null) }
    // The layout is recomputed when identity, board, devices, the filter or cur change. A new
    // isOnline lambda alone does not trigger a new layout.
    val carto = remember(identity, board, devices, filter.value, cur) { CartoKit.layout(identity, board, devices, filter.value, isOnline) }
    Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(identity.ifBlank { "Routeur" }, fontWeight = FontWeight.Bold, fontSize = 18.sp)
            CFilter.entries.forEach { f -> FilterChip(filter.value == f, { filter.value = f }, { Text(f.label) }) }
            Text("${devices.size} appareil(s)", color = C.Text2, modifier = Modifier.weight(1f))
            TextButton(onClick = onClose) { Text("Fermer") }
        }
        // The actions panel appears only while the selected MAC is in the current list. If that
        // device goes away, the panel disappears.
        devices.firstOrNull { it.mac == selected.value }?.let { d ->
            Box(Modifier.fillMaxWidth().background(C.Surface, RoundedCornerShape(10.dp)).padding(10.dp)) {
                DeviceActions(d, devices, engine, cur, pings, portPass, busy, onAct, onInterface)
            }
        }
        // The inner Box has the layout's full size, so the two scrolls cover the whole map and the
        // canvas shares its coordinates with the node offsets.
        Box(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).horizontalScroll(rememberScrollState())) {
            Box(Modifier.size(carto.width.dp, carto.height.dp)) {
                val byId = carto.nodes.associateBy { it.id }
                Canvas(Modifier.matchParentSize()) {
                    // Boxes are only outlined, at 60% opacity, in the colour of their accent.
                    carto.boxes.forEach { b ->
                        drawRoundRect(accessColor(b.accent).copy(alpha = 0.6f), Offset(b.x.dp.toPx(), b.y.dp.toPx()),
                            Size(b.w.dp.toPx(), b.h.dp.toPx()), CornerRadius(12.dp.toPx()), style = Stroke(1.dp.toPx()))
                    }
                    carto.links.forEach { l ->
                        val a = byId[l.from] ?: return@forEach; val z = byId[l.to] ?: return@forEach
                        // Only links leaving the router are thickened, from the larger of the
                        // port's two rates. Width is 1.5 dp plus 2 dp per level, so level 2 draws
                        // at 5.5 dp. Each link runs from the bottom centre of its source to the
                        // top centre of its target.
                        val lvl = if (l.from == "router") portRates[l.port]?.let { TopoKit.level(maxOf(it.first, it.second)) } ?: 0 else 0
                        drawLine(if (l.from == "router") C.Cyan else accessColor(l.access), Offset((a.x + a.w / 2).dp.toPx(), (a.y + a.h).dp.toPx()),
                            Offset((z.x + z.w / 2).dp.toPx(), z.y.dp.toPx()), (1.5f + 2 * lvl).dp.toPx())
                    }
                }
                carto.nodes.forEach { n ->
                    val d = n.device
                    // on is null for nodes without a device, and those nodes get no status dot.
                    val on = d?.let(isOnline)
                    // Clients and groups use smaller padding and fonts.
                    val small = n.kind == CKind.CLIENT || n.kind == CKind.GROUP
                    // Only nodes with a device are clickable, and a click selects that device's
                    // MAC. The selected node gets a 2 dp border.
                    Column(Modifier.offset(n.x.dp, n.y.dp).size(n.w.dp, n.h.dp)
                        .background(if (n.kind == CKind.ROUTER) C.Magenta else if (n.kind == CKind.GROUP) C.Navy else C.Elevated, RoundedCornerShape(8.dp))
                        .border(if (d != null && d.mac == selected.value) 2.dp else 1.dp, if (d != null) accessColor(d.access) else C.Outline, RoundedCornerShape(8.dp))
                        .clickable(enabled = d != null) { selected.value = d?.mac }.padding(if (small) 4.dp else 6.dp)) {
                        // A filled dot means online and a hollow one offline, and offline labels
                        // are muted.
                        Text((if (on == null) "" else if (on) "● " else "○ ") + n.label, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis,
                            color = if (on == false) C.Muted else C.Text, fontSize = if (small) 13.sp else 14.sp, lineHeight = 18.sp)
                        if (n.sub.isNotBlank()) Text(n.sub, color = C.Text2, fontSize = if (small) 11.sp else 12.sp, lineHeight = 15.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        // Port nodes show the port's rates only when portRates has an entry for
                        // them, and add "sans portail" when the port is in portPass.
                        if (n.kind == CKind.PORT) portRates[n.port]?.let { (rx, tx) ->
                            Text("↓ ${EquipmentKit.bits(rx)} ↑ ${EquipmentKit.bits(tx)}" + if (n.port in portPass) " · sans portail" else "", color = C.Cyan, fontSize = 12.sp)
                        }
                    }
                }
            }
        }
    }
}
