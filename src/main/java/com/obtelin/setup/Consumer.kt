package com.obtelin.setup

/** Top conso : un utilisateur + son volume (octets). */
data class Consumer(val user: String, val bytes: Long)
