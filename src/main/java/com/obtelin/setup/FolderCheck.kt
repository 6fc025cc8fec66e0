/*
 * Result of checking a folder: files, a byte total, and missing and skipped names; ok needs files
 * and login.html.
 */
package com.obtelin.setup

import java.io.File

data class FolderCheck(
    val files: List<Pair<String, File>>,
    val bytes: Long,
    val missing: List<String>,
    val skipped: List<String>,
) {
    /**
     * True when the folder has files and login.html is among them.
     */
    val ok: Boolean get() = files.isNotEmpty() && "login.html" !in missing
}
