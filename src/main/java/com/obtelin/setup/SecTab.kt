/*
 * Lists the security tabs, each with the label text shown for it.
 */
package com.obtelin.setup

enum class SecTab(val label: String) {
    SHIELD("🛡 Protection"),
    BLOCKED("⛔ Adresses bloquées"),
    VPN("🔑 VPN entreprise"),
}
