/*
 * Tab 0, the dashboard: a RouterSnapshot read every 10 s (identity, model photo, uptime, CPU,
 * memory, WAN, users, tickets by state, leases, health, remote, hotspot) as cards that lead to
 * their tab, the ticket ring, and live charts fed by a LiveSample every 2 s (CPU, memory, WAN
 * traffic, users) with hover values; the page scrolls with a draggable bar.
 */
package com.obtelin.setup

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obtelin.ticket.data.setup.RouterAutoSetup
import kotlinx.coroutines.delay

/** Une lecture de l'état du routeur pour le tableau de bord. */
internal suspend fun SetupEngine.readSnapshot(): RouterSnapshot {
    // The audit supplies the identity, model, version and WAN interface. If it throws, the whole
    // read fails and the caller keeps the previous snapshot.
    val a = RouterAutoSetup.audit(client)
    // The first row of the table, or an empty map if the read fails; missing keys then fall back
    // to empty or zero values below.
    val res = client.listTable("/system/resource").getOrNull()?.firstOrNull().orEmpty()
    val health = client.listTable("/system/health").getOrNull().orEmpty()
    // RouterOS 7 : une ligne par capteur ; RouterOS 6 : une ligne avec une clé par capteur.
    fun sensor(n: String) = health.firstOrNull { it["name"] == n }?.get("value") ?: health.firstOrNull()?.get(n)
    // Memory used is total minus free, both converted by DashKit.mb.
    val total = DashKit.mb(res["total-memory"])
    // Counters come from table sizes, and a table that cannot be read counts as 0. Access is
    // reported as remote when the engine holds a remote link or its configuration is a cloud one.
    // The hotspot is reported as present when at least one hotspot server row exists.
    return RouterSnapshot(
        identity = a.identity, board = a.board, version = a.version, uptime = res["uptime"].orEmpty(),
        cpu = res["cpu-load"]?.toIntOrNull() ?: 0, memUsedMb = total - DashKit.mb(res["free-memory"]), memTotalMb = total,
        wan = a.wan, users = client.listTable("/ip/hotspot/active").getOrNull().orEmpty().size,
        tickets = UserStateGrouping(hotspotUsers()).eachCount(),
        leases = client.listTable("/ip/dhcp-server/lease").getOrNull().orEmpty().size,
        temperature = sensor("temperature"), voltage = sensor("voltage"),
        remote = remote != null || config?.isCloud == true,
        hotspot = client.listTable("/ip/hotspot").getOrNull().orEmpty().isNotEmpty(),
    )
}

/** Un échantillon instantané : CPU, mémoire, trafic du port WAN, utilisateurs connectés. */
internal suspend fun SetupEngine.readSample(wan: String?): LiveSample {
    val res = client.listTable("/system/resource").getOrNull()?.firstOrNull().orEmpty()
    // Missing values read as 0. The division below is guarded against a zero total: a total of 256
    // and a free amount of 64 give 75 %.
    val total = res["total-memory"]?.toFloatOrNull() ?: 0f
    val free = res["free-memory"]?.toFloatOrNull() ?: 0f
    // Traffic is read only when a WAN interface is known. The "once" argument asks for a single
    // reading, and the first row is used.
    val t = wan?.let { client.call("/interface/monitor-traffic", mapOf("interface" to it, "once" to "")).getOrNull()?.firstOrNull() }
    return LiveSample(
        cpu = res["cpu-load"]?.toFloatOrNull() ?: 0f,
        memPct = if (total > 0) (total - free) * 100f / total else 0f,
        rxMbps = DashKit.mbps(t?.get("rx-bits-per-second")), txMbps = DashKit.mbps(t?.get("tx-bits-per-second")),
        users = client.listTable("/ip/hotspot/active").getOrNull().orEmpty().size,
    )
}

/**
 * Two loops run for as long as the dashboard is shown: one refreshes the snapshot every 10 s, the
 * other appends a sample every 2 s. The outer Box also drives the custom scroll bar drawn on the
 * right.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun RouterDashboard(engine: SetupEngine, goTo: (Int) -> Unit) {
    val scope = rememberCoroutineScope()
    val snap = remember { mutableStateOf(RouterSnapshot()) }
    val error = remember { mutableStateOf<String?>(null) }
    // AreaChart lays out at most 90 slots, so the chart assumes this history stays at that length
    // or shorter.
    val samples = remember { mutableStateOf<List<LiveSample>>(emptyList()) }
    val scroll = rememberScrollState()
    val barHover = remember { mutableStateOf(false) }
    // On failure, the previous snapshot stays on screen and only the error text changes; the next
    // success clears the error.
    LaunchedEffect(Unit) {
        while (true) {
            runCatching { engine.readSnapshot() }.onSuccess { snap.value = it; error.value = null }.onFailure { error.value = it.message }
            delay(10_000)
        }
    }
    LaunchedEffect(Unit) {
        while (true) {
            // The WAN name is read from the latest snapshot on each pass, so traffic follows
            // interface changes. A failed sample is skipped silently.
            runCatching { engine.readSample(snap.value.wan) }.onSuccess { samples.value = DashKit.push(samples.value, it) }
            delay(2_000)
        }
    }
    // The drag handler shares barHover and the scroll state with the bar drawn at the bottom of
    // this Box.
    Box(Modifier.fillMaxSize().pointerInput(Unit) { awaitPointerEventScope { handleScrollDrag(barHover, scroll, scope) } }) {
        Column(Modifier.fillMaxSize().verticalScroll(scroll).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            val s = snap.value
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                val key = HwPhotos.forBoard(s.board)
                // The resource is decoded again only when the board's photo key changes. A board
                // with no known key, or a missing resource, gives null and shows the text
                // placeholder.
                val photo = remember(key) {
                    key?.let { HwPhotos::class.java.classLoader.getResourceAsStream(it)?.use { i -> org.jetbrains.skia.Image.makeFromEncoded(i.readBytes()).toComposeImageBitmap() } }
                }
                if (photo != null) Image(photo, s.board, Modifier.size(120.dp, 84.dp))
                else Box(Modifier.size(120.dp, 84.dp).background(C.Elevated, RoundedCornerShape(10.dp)), contentAlignment = Alignment.Center) { Text(s.board.ifBlank { "—" }, color = C.Text2) }
                Column {
                    Text(s.identity.ifBlank { "…" }, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                    Text("${s.board} · RouterOS ${s.version} · en marche depuis ${s.uptime}", color = C.Text2)
                    error.value?.let { Text(it, color = C.Error) }
                }
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Card("Processeur", "${s.cpu} %")
                Card("Mémoire", "${s.memUsedMb} / ${s.memTotalMb} Mo")
                Card("Internet (WAN)", s.wan ?: "—") { goTo(4) }
                Card("Connectés", "${s.users}") { goTo(12) }
                // 0 when no ticket is in the new state.
                Card("Tickets neufs", "${s.tickets[UserState.NEW] ?: 0}") { goTo(3) }
                Card("Baux DHCP", "${s.leases}")
                // Joins whichever sensors were read, and shows "—" when neither was.
                Card("Santé", listOfNotNull(s.temperature?.let { "$it °C" }, s.voltage?.let { "$it V" }).joinToString(" · ").ifBlank { "—" })
                Card("Hotspot", if (s.hotspot) "actif" else "absent")
                Card("Accès", if (s.remote) "à distance" else "local")
            }
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Box(Modifier.width(240.dp)) { Section("Tickets") { Box(Modifier.clickable { goTo(3) }) { RouterTicketRing(snap) } } }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    val l = samples.value
                    // The last argument is the floor given to DashKit.niceMax for that chart's
                    // axis.
                    AreaChart("Processeur et mémoire (%)", listOf(Series("CPU", l.map { it.cpu }, C.Cyan), Series("Mémoire", l.map { it.memPct }, C.Magenta)), 100f)
                    AreaChart("Trafic WAN (Mb/s)", listOf(Series("Réception", l.map { it.rxMbps }, C.Success), Series("Envoi", l.map { it.txMbps }, C.Amber)), 1f)
                    AreaChart("Utilisateurs connectés", listOf(Series("Connectés", l.map { it.users.toFloat() }, C.Cyan)), 5f)
                }
            }
        }
        // The bar appears only when the content is taller than the view.
        if (scroll.maxValue > 0) BoxWithConstraints(Modifier.align(Alignment.TopEnd).fillMaxHeight().width(16.dp)) {
            // The thumb's share of the track is the view height divided by the view height plus
            // the scroll range, with a minimum of 8 %. For example, values of 600 and 1200 give
            // one third.
            val thumb = maxHeight * (maxHeight.value / (maxHeight.value + scroll.maxValue)).coerceAtLeast(0.08f)
            // The thumb moves over the track left after its own length, in proportion to the
            // scroll position. Hovering over it widens it and turns it cyan.
            Box(Modifier.offset(y = (maxHeight - thumb) * (scroll.value.toFloat() / scroll.maxValue)).padding(end = 3.dp)
                .width(if (barHover.value) 10.dp else 6.dp).height(thumb)
                .background(if (barHover.value) C.Cyan else C.Outline, RoundedCornerShape(4.dp)).align(Alignment.TopEnd))
        }
    }
}

@Composable
private fun Card(title: String, value: String, onClick: (() -> Unit)? = null) {
    // Only cards given an onClick respond to clicks; their value is drawn in cyan as the cue.
    Column(Modifier.width(190.dp).background(C.Surface, RoundedCornerShape(10.dp)).let { if (onClick != null) it.clickable(onClick = onClick) else it }.padding(14.dp)) {
        Text(title, color = C.Text2, fontSize = 13.sp)
        Text(value, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, color = if (onClick != null) C.Cyan else C.Text)
    }
}

/** Courbes en aires, axe « propre » (DashKit.niceMax), valeurs au survol. */
@Composable
private fun AreaChart(title: String, series: List<Series>, floor: Float) {
    val hoverX = remember { mutableStateOf<Float?>(null) }
    val max = DashKit.niceMax(series.flatMap { it.points }, floor)
    val n = series.maxOfOrNull { it.points.size } ?: 0
    Column(Modifier.fillMaxWidth().background(C.Surface, RoundedCornerShape(10.dp)).padding(12.dp)) {
        // Updated on every draw with the canvas width, so hover positions can be turned into a
        // sample index.
        val width = remember { mutableStateOf(1f) }
        // Points are right-aligned across 90 slots. The hover x maps to slot 0 to 89, then the
        // slot is shifted by the empty slots on the left. With 30 points, the right edge gives
        // slot 89, which is index 29; mid-width gives slot 44, which is index -16 and is dropped,
        // so the latest values show instead.
        val idx = hoverX.value?.let { x -> if (n < 2) n - 1 else (x / width.value * 89).toInt().coerceIn(0, 89) - (90 - n) }?.takeIf { it in 0 until n }
        Row {
            Text(title, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            // Each series shows its value at the hovered index, or its latest value, or 0 when it
            // has no points, with one decimal.
            Text(series.joinToString("   ") { s -> "${s.label} ${"%.1f".format((idx?.let { s.points.getOrNull(it) } ?: s.points.lastOrNull()) ?: 0f)}" }, color = C.Text2)
            Text("   max ${max.toInt()}", color = C.Muted)
        }
        Canvas(Modifier.fillMaxWidth().height(110.dp).padding(top = 6.dp).pointerInput(Unit) { awaitPointerEventScope { trackAreaChartHover(hoverX) } }) {
            width.value = size.width
            // 90 slots span 89 gaps across the width.
            val step = size.width / 89f
            series.forEach { s ->
                if (s.points.size < 2) return@forEach
                // Right-aligns the series: 90 points start at the left edge, while 30 points start
                // 60 steps in.
                val x0 = (90 - s.points.size) * step
                val line = Path().apply {
                    // Values are clamped to the axis maximum and drawn from the top down. With a
                    // maximum of 100 and a height of 110, a value of 50 sits at y = 55.
                    s.points.forEachIndexed { i, v -> val p = Offset(x0 + i * step, size.height * (1 - (v / max).coerceIn(0f, 1f))); if (i == 0) moveTo(p.x, p.y) else lineTo(p.x, p.y) }
                }
                // Closes the line down to the bottom edge at both ends to form the filled area.
                val area = Path().apply { addPath(line); lineTo(x0 + (s.points.size - 1) * step, size.height); lineTo(x0, size.height); close() }
                // The translucent fill is drawn first, so the solid line stays on top of it.
                drawPath(area, s.color.copy(alpha = 0.18f))
                drawPath(line, s.color, style = Stroke(2.dp.toPx()))
            }
            // A faint vertical guide marks the hovered position.
            hoverX.value?.let { drawLine(C.Text.copy(alpha = 0.4f), Offset(it, 0f), Offset(it, size.height)) }
        }
    }
}
