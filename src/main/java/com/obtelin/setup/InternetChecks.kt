/*
 * The Internet check made by the router itself: the WAN link, its PPPoE or DHCP client and the
 * default route are read, then the router pings 8.8.8.8 (Internet), a name (DNS) and, when the
 * Internet does not answer, its gateway; internetVerdict names the first failing layer. A WAN
 * without an address yet (the modem still booting) makes any failure worth retrying.
 */
package com.obtelin.setup

/** Le routeur a-t-il Internet par [wan] ? Pings du routeur vers 8.8.8.8 (IP) et google.com (DNS). */
suspend fun SetupEngine.checkInternet(wan: String): InternetCheck {
    suspend fun tb(p: String) = client.listTable(p).getOrDefault(emptyList())
    suspend fun answers(host: String, n: Int) = (client.ping(host, n).getOrNull() ?: 0) > 0
    val link = tb("/interface").firstOrNull { it["name"] == wan }
    val pppoe = tb("/interface/pppoe-client").firstOrNull { it["interface"] == wan || it["name"] == wan }
    val dhcp = tb("/ip/dhcp-client").firstOrNull { it["interface"] == wan }
    val route = tb("/ip/route").firstOrNull { it["dst-address"] == "0.0.0.0/0" && it["active"] == "true" }
    val gw = route?.get("gateway")?.substringBefore('%')?.takeIf(::isIp) ?: dhcp?.get("gateway")?.ifBlank { null }
    val noAddress = tb("/ip/address").none { it["interface"] == wan || (pppoe != null && it["interface"] == pppoe["name"]) }
    val internet = answers("8.8.8.8", 3)
    val dns = answers("google.com", 2)
    val v = internetVerdict(wan, link?.let { it["running"] == "true" }, pppoe?.get("name"), pppoe?.get("running") == "true",
        dhcp?.get("status"), dhcp?.get("address"), gw, route != null, gw?.takeIf { !internet }?.let { answers(it, 2) }, internet, dns)
    return v.copy(dnsOk = dns, retryable = v.retryable || (!v.ok && noAddress))
}
