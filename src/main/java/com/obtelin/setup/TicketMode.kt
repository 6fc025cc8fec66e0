/*
 * Two ticket styles, each carrying a French display label.
 */
package com.obtelin.setup

enum class TicketMode(val label: String) {
    PIN("Code PIN seul"),
    USER("Identifiant + mot de passe")
}
