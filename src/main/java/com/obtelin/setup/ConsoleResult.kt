package com.obtelin.setup

/** Résultat d'une commande console : succès, lignes clé/valeur et message. */
data class ConsoleResult(val ok: Boolean, val rows: List<Map<String, String>>, val message: String)
