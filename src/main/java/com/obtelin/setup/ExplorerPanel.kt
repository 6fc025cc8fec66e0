/*
 * Tab 7, the explorer: the rows of a RouterOS menu (select, enable/disable, remove, make a lease
 * static), the router's files (walk folders, create, upload, preview, copy, delete) and its portal
 * folders (activate, copy to this PC, export, preview, delete, send the local folder). Each action
 * reports in the status line.
 */
package com.obtelin.setup

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.io.File
import javax.swing.JFileChooser

/** Relit les lignes du menu [menu] dans [rows] ; l'échec va dans [error], la sélection disparue est oubliée. */
internal fun loadExplorer(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    selected: MutableState<String?>,
    engine: SetupEngine,
    menu: MutableState<ExplorerMenu>,
    rows: MutableState<List<Map<String, String>>>,
): Job = scope.launch {
    // loading only disables Actualiser and switches the row counter to "Chargement…". error is
    // written only on failure, so an earlier message stays until a menu chip clears it.
    loading.value = true
    // The path is read when the coroutine runs. On success the rows are replaced, and the
    // selection is kept only if some row still has that .id; on failure the table is emptied and
    // the message goes to error.
    engine.client.listTable(menu.value.path)
        .onSuccess { list -> rows.value = list; if (list.none { it[".id"] == selected.value }) selected.value = null }
        .onFailure { rows.value = emptyList(); error.value = it.message }
    loading.value = false
}

/**
 * Three independent areas share one column: the menu table (menu, rows, selected, error, loading),
 * the file browser (files, cwd, newDir) and the portal folders (settings, progress, active).
 * status and busy are shared by the file and portal actions.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ExplorerPanel(engine: SetupEngine) {
    val scope = rememberCoroutineScope()
    val menu = remember { mutableStateOf(ExplorerMenu.INTERFACES) }
    val rows = remember { mutableStateOf<List<Map<String, String>>>(emptyList()) }
    val selected = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(false) }
    val files = remember { mutableStateOf<List<Map<String, String>>>(emptyList()) }
    val active = remember { mutableStateOf<Set<String>>(emptySet()) }
    val cwd = remember { mutableStateOf("") }
    val newDir = remember { mutableStateOf("") }
    val settings = remember { mutableStateOf(PortalSettings.load()) }
    val progress = remember { mutableStateOf("") }
    val status = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }

    // A failure to read the file list goes into the status line and replaces the action's message.
    // The active portal folders are the html-directory values of the hotspot profiles; if that
    // read fails, the set is empty and no folder shows as active.
    suspend fun reloadFiles() {
        runCatching { reloadRouterFilesAfterAction(engine, files) }.onFailure { status.value = "Fichiers : ${it.message}" }
        active.value = engine.client.listTable("/ip/hotspot/profile").getOrDefault(emptyList()).mapNotNull { it["html-directory"] }.toSet()
    }
    /** Lance une action de fichiers : son message (ou son échec) dans la ligne d'état, puis relit les fichiers. */
    fun act(block: suspend () -> String) = scope.launch {
        busy.value = true; status.value = "…"
        status.value = runCatching { block() }.getOrElse { "Échec : ${it.message}" }
        reloadFiles()
        busy.value = false
    }
    // Keyed on the menu, so the table is reloaded each time a chip changes it, as well as on the
    // first composition.
    LaunchedEffect(menu.value) { loadExplorer(scope, loading, error, selected, engine, menu, rows) }
    // First load of the files: a failure of reloadRouterFiles is ignored here, because reloadFiles
    // then reads the list again and reports its own error.
    LaunchedEffect(Unit) { runCatching { reloadRouterFiles(engine, files) }; reloadFiles() }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Any status that starts with "Échec" is shown in the error colour; every other message is
        // shown as success.
        if (status.value.isNotBlank()) Text(status.value, color = if (status.value.startsWith("Échec")) C.Error else C.Success)
        Section("Menus du routeur") {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Changing the menu clears the selection and the old error before the keyed effect
                // reloads the rows, so a .id from one menu is never used against another.
                ExplorerMenu.entries.forEach { m -> FilterChip(menu.value == m, { menu.value = m; selected.value = null; error.value = null }, { Text(m.label) }) }
            }
            // sel is looked up again in the current rows on each recomposition. It is null when
            // nothing is selected or the row has gone, and it gates the three row actions.
            val sel = rows.value.firstOrNull { it[".id"] == selected.value }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Button(enabled = !loading.value, onClick = { loadExplorer(scope, loading, error, selected, engine, menu, rows) }) { Text("Actualiser") }
                // The label follows the selected row's disabled field: "true" offers Activer, and
                // any other value, or no row, offers Désactiver.
                Button(enabled = sel != null, onClick = {
                    scope.launch { ExplorerToggleRowAction(engine, sel!!, menu, selected, error, scope, loading, rows).run() }
                }) { Text(if (sel?.get("disabled") == "true") "Activer" else "Désactiver") }
                Button(enabled = sel != null, onClick = {
                    scope.launch { ExplorerRemoveAction(engine, menu, selected, error, scope, loading, rows).run() }
                }) { Text("Supprimer") }
                // Making a lease static only applies to DHCP leases, so the button exists only for
                // that menu.
                if (menu.value == ExplorerMenu.DHCP_LEASES) Button(enabled = sel != null, onClick = {
                    scope.launch { ExplorerMakeStaticAction(engine, selected, error, scope, loading, menu, rows).run() }
                }) { Text("Rendre statique") }
                Text(if (loading.value) "Chargement…" else "${rows.value.size} ligne(s)", color = C.Text2)
            }
            error.value?.let { Text(it, color = C.Error) }
            Column(Modifier.horizontalScroll(rememberScrollState())) {
                // The columns come from the menu definition, not from the rows, so a field the
                // menu does not list is never shown.
                Row { menu.value.columns.forEach { Text(it, fontWeight = FontWeight.SemiBold, color = C.Text2, modifier = Modifier.width(150.dp)) } }
                rows.value.forEach { r ->
                    val id = r[".id"]
                    // A row with no .id is never highlighted, and clicking it clears the
                    // selection.
                    Row(Modifier.background(if (id != null && id == selected.value) C.Elevated else C.Surface)
                        .clickable { selected.value = id }.padding(vertical = 2.dp)) {
                        // Rows whose disabled field is "true" are drawn muted, so a toggle shows
                        // up as soon as the rows are reloaded.
                        menu.value.columns.forEach { c ->
                            Text(r[c].orEmpty(), maxLines = 1, overflow = TextOverflow.Ellipsis,
                                color = if (r["disabled"] == "true") C.Muted else C.Text, modifier = Modifier.width(150.dp))
                        }
                    }
                }
            }
        }
        Section("Fichiers du routeur — /${cwd.value}") {
            // The root has an empty prefix; otherwise it is the folder plus a slash, so cwd
            // "hotspot" gives "hotspot/".
            val prefix = if (cwd.value.isBlank()) "" else "${cwd.value}/"
            // Only the direct children of cwd are kept. With cwd "hotspot", "hotspot/login.html"
            // stays, while "hotspot/img/a.png" (deeper) and "hotspot" (the folder itself) are left
            // out. At the root, only names without a slash remain.
            val here = files.value.filter { f -> f["name"].orEmpty().let { it.startsWith(prefix) && '/' !in it.removePrefix(prefix) && it != cwd.value } }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Going up cuts at the last slash: "a/b" becomes "a", and "a" becomes "", the
                // root.
                if (cwd.value.isNotBlank()) TextButton(onClick = { cwd.value = cwd.value.substringBeforeLast('/', "") }) { Text("↑ Dossier parent") }
                // The name is trimmed on each keystroke, so it can never start or end with a
                // space.
                OutlinedTextField(newDir.value, { newDir.value = it.trim() }, label = { Text("Nouveau dossier") }, singleLine = true, modifier = Modifier.width(220.dp))
                // The folder is created under the current prefix, that is, inside the folder being
                // browsed.
                Button(enabled = !busy.value && newDir.value.isNotBlank(), onClick = { act { createRouterDirectory(prefix, engine, newDir) } }) { Text("Créer") }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The chooser is modal and allows several files; the action starts only when the
                // dialog is approved, and cancelling does nothing.
                Button(enabled = !busy.value, onClick = {
                    val chooser = JFileChooser().apply { isMultiSelectionEnabled = true; dialogTitle = "Fichiers à déposer dans /${cwd.value}" }
                    if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) act { uploadSelectedFiles(engine, chooser, cwd) }
                }) { Text("Déposer des fichiers…") }
                Button(enabled = !busy.value, onClick = { act { openCwdPreview(engine, cwd) } }) { Text("Aperçu du dossier") }
                // The block only returns its message: the reread itself is done by act, like after
                // every action.
                Button(enabled = !busy.value, onClick = { act { "liste relue" } }) { Text("Actualiser") }
            }
            if (here.isEmpty()) Text("Dossier vide.", color = C.Muted)
            here.forEach { f ->
                val name = f["name"].orEmpty()
                // Folders are recognised by the type field alone; they get no size and no "Copier
                // sur ce PC" button.
                val dir = f["type"] == "directory"
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Clicking a folder sets cwd to its full name, for example "hotspot/img",
                    // which the prefix filter then lists.
                    Text(name.removePrefix(prefix) + (if (dir) "/" else ""), color = if (dir) C.Cyan else C.Text,
                        modifier = Modifier.width(320.dp).let { if (dir) it.clickable { cwd.value = name } else it })
                    Text(if (dir) "dossier" else "${f["size"].orEmpty()} o", color = C.Text2, modifier = Modifier.width(120.dp))
                    // Delete is offered for files and folders alike, through the same call the
                    // portal folders use.
                    if (!dir) TextButton(enabled = !busy.value, onClick = { act { copyRouterFile(engine, name) } }) { Text("Copier sur ce PC") }
                    TextButton(enabled = !busy.value, onClick = { act { deleteRouterFolderPath(engine, name) } }) { Text("Supprimer", color = C.Error) }
                }
            }
        }
        Section("Dossiers de portail") {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Each keystroke is passed through PortalSettings.cleanDir into the settings
                // state; nothing in this panel saves it, and the upload gets the whole settings
                // state.
                OutlinedTextField(settings.value.remoteDir, { settings.value = settings.value.copy(remoteDir = PortalSettings.cleanDir(it)) },
                    label = { Text("Dossier sur le routeur") }, singleLine = true, modifier = Modifier.width(220.dp))
                // The chooser opens on settings.folder and accepts folders only.
                Button(enabled = !busy.value, onClick = {
                    val chooser = JFileChooser(settings.value.folder).apply { fileSelectionMode = JFileChooser.DIRECTORIES_ONLY; dialogTitle = "Dossier de portail à envoyer" }
                    if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                        val folder: File = chooser.selectedFile
                        // The progress text is cleared once the upload returns, and its message
                        // then goes to the status line.
                        act { uploadRouterFolderExport(engine, folder, settings, progress).also { progress.value = "" } }
                    }
                }) { Text("Envoyer un dossier du PC…") }
            }
            if (progress.value.isNotBlank()) Text("Envoi : ${progress.value}", color = C.Cyan)
            // The folder list is rebuilt from the current files and active profile folders on each
            // recomposition, so it follows every reread.
            val folders = PortalFolderKit.folders(files.value, active.value)
            if (folders.isEmpty()) Text("Aucun dossier de portail sur le routeur.", color = C.Muted)
            folders.forEach { f ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(f.path + if (f.active) " (actif)" else "", fontWeight = FontWeight.SemiBold,
                        color = if (f.active) C.Success else C.Text, modifier = Modifier.width(220.dp))
                    // Kilobytes use integer division (1536 bytes show as 1 Ko). A folder without
                    // login.html is flagged in amber.
                    Text("${f.files} fichier(s) · ${f.bytes / 1024} Ko" + if (f.hasLogin) "" else " · sans login.html",
                        color = if (f.hasLogin) C.Text2 else C.Amber, modifier = Modifier.width(240.dp))
                    // Only a folder that no hotspot profile uses yet can be activated.
                    if (!f.active) TextButton(enabled = !busy.value, onClick = { act { activateRouterFolder(engine, f) } }) { Text("Activer") }
                    TextButton(enabled = !busy.value, onClick = { act { copyRouterFolderToPc(engine, f, settings) } }) { Text("Copier sur ce PC") }
                    TextButton(enabled = !busy.value, onClick = { act { exportRouterFolderToExplorer(engine, f) } }) { Text("Exporter") }
                    TextButton(enabled = !busy.value, onClick = { act { openRouterFolderPreview(engine, f) } }) { Text("Aperçu") }
                    TextButton(enabled = !busy.value, onClick = { act { deleteRouterFolderPath(engine, f.path) } }) { Text("Supprimer", color = C.Error) }
                }
            }
        }
    }
}
