/*
 * Holds one hotspot account's entered values; optional limits default to null or empty.
 */
package com.obtelin.setup

data class AccountDraft(
    val name: String,
    val password: String,
    val plan: String,
    val rate: String = "",
    val uptimeMinutes: Long? = null,
    val dataMb: Long? = null,
    val shared: Int? = null,
    val mac: String = "",
    val note: String = "",
)
