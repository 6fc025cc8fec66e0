package com.obtelin.setup

/** Result of probing a router's upstream-internet state. */
data class InternetCheck(
    val ok: Boolean,       // true = connected
    val detail: String,    // human-readable reason
    val retryable: Boolean = false, // true = the check may be retried
    val dnsOk: Boolean = ok, // true = DNS resolution succeeded
)
