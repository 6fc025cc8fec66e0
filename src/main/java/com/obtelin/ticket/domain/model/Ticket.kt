/*
 * One printable voucher: its plan, the credentials to show, price and creation time.
 */
package com.obtelin.ticket.domain.model

/** Comment le ticket se connecte : un code seul, ou un identifiant et un mot de passe distincts. */
enum class TicketCredentialType { VOUCHER_CODE, USER_PASS_DIFF }

/** Un ticket à imprimer. */
data class Ticket(
    val id: String,
    val profileName: String,
    val code: String,
    val serial: String,
    val pin: String,
    val credentialType: TicketCredentialType,
    val createdAt: Long,
    val price: Double,
    val usageRule: String,
    val comment: String,
)
