package com.obtelin.setup

/** Parameters for generating a batch of tickets. */
data class TicketBatch(
    val profile: String,
    val count: Int = 10,
    val mode: TicketMode = TicketMode.PIN,
    val length: Int = 6,
    val prefix: String = "",
    val dataMb: Long? = null,
    val note: String = "",
)
