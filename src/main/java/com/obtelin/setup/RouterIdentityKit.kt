/*
 * Reads who a router is (serial, model, board, MACs, software id, identity, firmware, version) into
 * a RouterFingerprint, and checks a router's answer against the fingerprint remembered for that
 * fleet entry: the same device, a device not yet known, or another device.
 */
package com.obtelin.setup

import com.obtelin.ticket.data.routeros.RouterOsClient

object RouterIdentityKit {
    /** Comment le routeur connecté a été rapproché d'une entrée de la flotte. */
    enum class Match { SERIAL }

    /** Verdict d'identité : le même appareil, un appareil encore inconnu, ou un autre appareil. */
    enum class Check { SAME, NEW, OTHER }

    suspend fun read(client: RouterOsClient): RouterFingerprint {
        suspend fun row(p: String) = client.listTable(p).getOrNull()?.firstOrNull().orEmpty()
        val rb = row("/system/routerboard")
        val res = row("/system/resource")
        return RouterFingerprint(
            serial = rb["serial-number"].orEmpty(),
            model = rb["model"].orEmpty(),
            board = res["board-name"].orEmpty(),
            macs = client.listTable("/interface/ethernet").getOrNull().orEmpty()
                .mapNotNull { it["mac-address"]?.let(LanKit::normMac)?.ifBlank { null } }.toSet(),
            softwareId = row("/system/license")["software-id"].orEmpty(),
            identity = row("/system/identity")["name"].orEmpty(),
            firmware = rb["current-firmware"].orEmpty(),
            version = res["version"].orEmpty().substringBefore(' '),
        )
    }

    /** Même appareil : même numéro de série, sinon même identifiant logiciel, sinon une MAC commune. */
    fun same(a: RouterFingerprint, b: RouterFingerprint): Boolean = when {
        a.hasSerial && b.hasSerial -> a.serial.equals(b.serial, ignoreCase = true)
        a.softwareId.isNotBlank() && b.softwareId.isNotBlank() -> a.softwareId.equals(b.softwareId, ignoreCase = true)
        else -> a.macs.any { it in b.macs }
    }

    /** [fp] a répondu pour un routeur dont on attendait [expected] ; [owner] = autre routeur qui l'a déjà. */
    fun check(fp: RouterFingerprint, expected: RouterFingerprint?, owner: String?): Check = when {
        expected != null && expected.known && fp.known -> if (same(fp, expected)) Check.SAME else Check.OTHER
        owner != null -> Check.OTHER
        else -> Check.NEW
    }

    /** Apprendre l'empreinte lue sur le LAN : seulement d'un appareil connu pour lui, ou qui porte son nom. */
    fun mayLearnLocally(router: FleetRouter, fp: RouterFingerprint, check: Check): Boolean =
        fp.known && (check == Check.SAME || (check == Check.NEW && FleetKit.norm(fp.identity) == FleetKit.norm(router.name)))

    fun mismatchMessage(router: FleetRouter, expected: RouterFingerprint?, lanHost: String, fp: RouterFingerprint, owner: FleetRouter?): String =
        "À l'adresse $lanHost répond « ${fp.identity.ifBlank { "?" }} » (${fp.label.ifBlank { "appareil inconnu" }}), " +
            "pas « ${router.label} »" + (expected?.label?.ifBlank { null }?.let { " ($it)" } ?: "") +
            (owner?.let { " : c'est « ${it.label} » de votre flotte." } ?: ".")

    /** Adresse LAN de l'appareil trouvé dont la MAC est une de celles de [fp]. */
    fun lanByMac(fp: RouterFingerprint?, found: List<FoundRouter>): String? =
        fp?.macs?.takeIf { it.isNotEmpty() }?.let { macs -> found.firstOrNull { LanKit.normMac(it.mac) in macs }?.ip }
}
