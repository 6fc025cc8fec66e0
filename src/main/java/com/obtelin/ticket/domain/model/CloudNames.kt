package com.obtelin.ticket.domain.model

/** Nom d'un routeur sans le suffixe de compte que le cloud lui ajoute (`Bureau@compte` → `Bureau`). */
fun stripCloudAccountSuffix(name: String): String = name.substringBeforeLast('@').trim()
