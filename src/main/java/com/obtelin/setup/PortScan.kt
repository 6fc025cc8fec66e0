/*
 * Holds five booleans, one per service check, and renders them as one summary line.
 */
package com.obtelin.setup

data class PortScan(
    val api: Boolean,
    val apiSsl: Boolean,
    val ssh: Boolean,
    val winbox: Boolean,
    val web: Boolean
) {
    /**
     * Each pair becomes "✓ name" or "✗ name", joined in fixed order; only api true gives "✓ API
     * 8728  ·  ✗ API-SSL 8729…".
     */
    val summary get() = listOf(
        "API 8728" to api, "API-SSL 8729" to apiSsl, "SSH 22" to ssh,
        "Winbox 8291" to winbox, "Web 80" to web
    ).joinToString("  ·  ") { (n, ok) -> (if (ok) "✓ " else "✗ ") + n }
}
