/*
 * A thin layer over the RouterOS client for the filter, account and VPN code: each call returns its
 * value directly and a router refusal or a broken session is thrown instead of wrapped in a Result.
 */
package com.obtelin.ticket.data.security

import com.obtelin.ticket.data.routeros.RouterOsClient

/** Opérations élémentaires sur les menus du routeur ; tout échec est levé. */
interface RouterOps {
    /** Toutes les lignes du menu [path] (`/ip/firewall/filter`…). */
    suspend fun list(path: String): List<Map<String, String>>
    /** Ajoute une ligne ; renvoie son `.id`. */
    suspend fun add(path: String, row: Map<String, String>): String
    /** Modifie la ligne [id]. */
    suspend fun set(path: String, id: String, row: Map<String, String>)
    /** Supprime la ligne [id]. */
    suspend fun remove(path: String, id: String)
    /** Commande quelconque (`/ip/service/disable`, `…/set` d'un menu à ligne unique) ; lignes `!re`. */
    suspend fun call(path: String, params: Map<String, String> = emptyMap()): List<Map<String, String>>
}

/** Premier `.id` non dynamique du menu (cible de `place-before`), ou null s'il est vide. */
suspend fun RouterOps.firstStatic(menu: String): String? =
    list(menu).firstOrNull { it["dynamic"] != "true" && it[".id"] != null }?.get(".id")

/** [RouterOps] sur la session [client]. */
fun routerOps(client: RouterOsClient): RouterOps = object : RouterOps {
    override suspend fun list(path: String) = client.listTable(path).getOrThrow()
    override suspend fun add(path: String, row: Map<String, String>) = client.addRow(path, row).getOrThrow()
    override suspend fun set(path: String, id: String, row: Map<String, String>) = client.setRow(path, id, row).getOrThrow()
    override suspend fun remove(path: String, id: String) = client.removeRow(path, id).getOrThrow()
    override suspend fun call(path: String, params: Map<String, String>) = client.call(path, params).getOrThrow()
}
