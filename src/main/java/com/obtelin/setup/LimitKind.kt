/*
 * Ticket limit types, each carrying a French display label.
 */
package com.obtelin.setup

enum class LimitKind(val label: String) { DATE("expire à date"), UPTIME("temps de connexion"), DATA("volume"), NONE("illimité") }
