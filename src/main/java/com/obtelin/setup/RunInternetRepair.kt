/*
 * Checks internet on the WAN, repairs DNS when IPs work but names fail, and stores the last check
 * in internet before returning or throwing.
 */
package com.obtelin.setup

import com.obtelin.ticket.data.setup.RouterAutoSetup
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

/** Vérifie Internet ; si les IP passent mais pas les noms : détecte un DNS cassé, le répare
 *  automatiquement, puis re-vérifie. */
internal suspend fun SetupEngine.runInternetRepair(
    o: RouterAutoSetup.Options,
    a: RouterAutoSetup.Audit,
    internet: Ref.ObjectRef<InternetCheck?>,
): String {
    ensureLive()
    // Options override the audited WAN; ether1 is the last fallback.
    val wan = o.wan ?: a.wan ?: "ether1"
    var c = checkInternet(wan)
    // Laisse une chance au WAN de remonter avant d'agir
    var t = 0
    // At most three retries, 4 s apart, so up to 12 s extra.
    while (!c.ok && c.retryable && t < 3) {
        delay(4_000)
        c = checkInternet(wan)
        t++
    }
    if (c.ok && !c.dnsOk) {
        val fix = RouterAutoSetup.repairDns(client, o.dnsServers)
        delay(1500)
        val c2 = checkInternet(wan)
        if (!c2.dnsOk) {
            internet.element = c2
            error("Les noms ne se résolvent toujours pas après réparation ($fix) : le fournisseur bloque peut-être le DNS (port 53).")
        }
        c = c2.copy(detail = c2.detail + " · DNS réparé ($fix)")
    }
    // Set before the error so callers can still read the failing check.
    internet.element = c
    if (!c.ok) error(c.detail)
    return c.detail
}
