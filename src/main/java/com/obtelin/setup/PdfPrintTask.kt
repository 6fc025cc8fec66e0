/*
 * Holds one HTML string and produces a PDF file from it through PrintKit.pdf, called within a
 * coroutine scope.
 */
package com.obtelin.setup

import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class PdfPrintTask(private val html: String) {

    // Renders the HTML to a PDF file; any failure yields null instead of propagating.
    suspend fun CoroutineScope.run(): File? {
        return try {
            PrintKit.pdf(html)
        } catch (_: Throwable) {
            null
        }
    }
}
