package com.obtelin.setup

/** Type d'appareil géré : un routeur/AP ou un client. */
enum class DeviceKind(val label: String) { ROUTER("Routeur / point d'accès"), CLIENT("Appareil") }
