package com.obtelin.setup

// ── modèle écran ─────────────────────────────────────────────────────────────

data class QueueRow(
    val name: String,
    val target: String,
    val maxLimit: String,
    val limitAt: String,
    val rate: String,
    val parent: String,
    val dynamic: Boolean,
)
