/*
 * Collects a router's identifying fields, all defaulting to empty, and derives serial presence,
 * identifiability and a display label from them.
 */
package com.obtelin.setup

data class RouterFingerprint(
    val serial: String = "",
    val model: String = "",
    val board: String = "",
    val macs: Set<String> = emptySet(),
    val softwareId: String = "",
    val identity: String = "",
    val firmware: String = "",
    val version: String = "",
) {
    /** A serial of "0" is treated as absent. */
    val hasSerial: Boolean
        get() = serial.isNotBlank() && serial != "0"

    /** True when a serial, a software id or at least one MAC is present. */
    val known: Boolean
        get() = hasSerial || softwareId.isNotBlank() || macs.isNotEmpty()

    /** Human-readable label: model (or board) and serial. */
    val label: String
        get() {
            // A blank model falls back to board; if both are blank, the base is dropped.
            val base = model.ifBlank { board }.ifBlank { null }
            val sn = if (hasSerial) "S/N $serial" else null
            // For example, board "RB1" with serial "0" yields "RB1", and all fields blank yields
            // an empty label.
            return listOfNotNull(base, sn).joinToString(" · ")
        }
}
