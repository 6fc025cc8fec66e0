/*
 * Lists the filter choices, each carrying the French label shown for it.
 */
package com.obtelin.setup

enum class CFilter(val label: String) { ALL("Tout"), EQUIPMENT("Équipements"), ONLINE("Présents"), OFFLINE("Absents"), FREE("Sans portail"), BLOCKED("Bloqués") }
