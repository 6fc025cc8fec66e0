package com.obtelin.setup

/**
 * Levée quand l'API RouterOS est fermée ; porte le résultat du scan de ports.
 */
class ApiClosedException(message: String, val scan: PortScan) : Exception(message)
