package com.obtelin.setup

/** Une file `jpc-eq-*` déjà en place : cible(s), débit maxi et compteurs courants. */
data class EqQueue(
    val id: String,
    val name: String,
    val rate: String,
    val targets: List<String>,
    val currentUp: Long,
    val currentDown: Long,
)
