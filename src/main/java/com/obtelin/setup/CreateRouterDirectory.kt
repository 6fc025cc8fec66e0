/*
 * Creates a router folder named prefix plus the user's input, then clears the input and returns a
 * status message.
 */
package com.obtelin.setup

import androidx.compose.runtime.MutableState

import java.io.File

/** Crée un dossier dans le dossier courant du routeur. */
internal suspend fun createRouterDirectory(
    prefix: String,
    engine: SetupEngine,
    newDir: MutableState<String>,
): String {
    // The prefix is joined with no separator, e.g. "docs/" and "new" give "docs/new".
    val folder = prefix + newDir.value
    val created = engine.client.addRow("/file",
        mapOf("name" to folder, "type" to "directory"))
    // Si la création directe échoue, le dossier est créé en y déposant un petit fichier.
    if (created.isFailure) {
        val sentinel = File.createTempFile("lisez-moi", ".txt").apply { writeText("Acme") }
        try { uploadFiles(engine, listOf(sentinel), folder) } finally { sentinel.delete() }
    }
    val message = "« $folder » créé"
    newDir.value = ""
    return message
}
