/*
 * Tab 8, the console: one RouterOS command at a time (CLI or API form), a confirmation before a
 * command that changes or stops the router, and each result's rows and message kept above.
 */
package com.obtelin.setup

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Everything the console shows is held in remember state, so the command line, the result history
 * and any pending confirmation are lost when this panel leaves composition.
 */
@Composable
internal fun ConsolePanel(engine: SetupEngine) {
    val scope = rememberCoroutineScope()
    val line = remember { mutableStateOf("/system/identity/print") }
    val results = remember { mutableStateOf<List<Pair<String, ConsoleResult>>>(emptyList()) }
    val confirm = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // Runs one command through TechTools.run on the engine's client in the panel's scope; busy
    // disables the Exécuter button until the result is stored.
    fun run(cmd: String) = scope.launch {
        busy.value = true
        // The newest result goes first, and at most 20 are kept: the new one plus the 19 most
        // recent before it, so the 21st run drops the oldest.
        results.value = listOf(cmd to TechTools.run(engine.client, cmd)) + results.value.take(19)
        busy.value = false
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Section("Console RouterOS") {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(line.value, { line.value = it }, label = { Text("Commande (ex. /ip/address/print)") }, singleLine = true,
                    textStyle = androidx.compose.ui.text.TextStyle(fontFamily = FontFamily.Monospace), modifier = Modifier.width(620.dp))
                // A command that TechTools.isDangerous flags is not run here but parked in
                // confirm, which opens the dialog below; any other non-blank line runs at once.
                Button(enabled = !busy.value && line.value.isNotBlank(), onClick = {
                    if (TechTools.isDangerous(line.value)) confirm.value = line.value else run(line.value)
                }) { Text("Exécuter") }
            }
        }
        results.value.forEach { (cmd, r) ->
            Section(cmd) {
                Text(r.message, color = if (r.ok) C.Success else C.Error)
                // The column headers are the union of the keys of all rows, in first-seen order,
                // capped at 12: rows {a, b} and {b, c} give a, b, c, and a row without a key shows
                // an empty cell.
                val keys = r.rows.flatMap { it.keys }.distinct().take(12)
                // Twelve 150 dp columns need 1800 dp, so the table scrolls sideways rather than
                // squeezing its columns.
                if (keys.isNotEmpty()) Column(Modifier.horizontalScroll(rememberScrollState())) {
                    Row { keys.forEach { Text(it, color = C.Text2, fontFamily = FontFamily.Monospace, modifier = Modifier.width(150.dp)) } }
                    r.rows.forEach { row -> Row { keys.forEach { Text(row[it].orEmpty(), fontFamily = FontFamily.Monospace, maxLines = 1, modifier = Modifier.width(150.dp)) } } }
                }
            }
        }
    }
    // The dialog shows while confirm holds a command. Both buttons clear it first, and only
    // Exécuter runs the stored text, which is the line as it was at click time, even if the field
    // has been edited since.
    confirm.value?.let { cmd ->
        AlertDialog(
            onDismissRequest = { confirm.value = null },
            title = { Text("Confirmer la commande") },
            text = { Text("« $cmd » modifie ou arrête le routeur. L'exécuter ?") },
            confirmButton = { TextButton(onClick = { confirm.value = null; run(cmd) }) { Text("Exécuter", color = C.Error) } },
            dismissButton = { TextButton(onClick = { confirm.value = null }) { Text("Annuler") } },
        )
    }
}
