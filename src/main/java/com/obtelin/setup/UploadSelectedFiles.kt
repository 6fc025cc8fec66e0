package com.obtelin.setup

import androidx.compose.runtime.MutableState

import javax.swing.JFileChooser

/** Dépose la sélection dans le dossier courant du routeur. */
internal suspend fun uploadSelectedFiles(
    engine: SetupEngine,
    chooser: JFileChooser,
    cwd: MutableState<String>,
): String = uploadFiles(
    engine,
    chooser.selectedFiles.toList(),
    cwd.value,
)
