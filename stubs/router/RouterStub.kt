/*
 * STAND-IN for a MikroTik router: a plain server on a loopback address that speaks the RouterOS API
 * (TCP, plain login) and answers MNDP neighbour-discovery probes, so the program's code can run here.
 * Its tables live in memory, seeded as a small factory router (hAP ax^2, RouterOS 7.14.3, admin with a
 * blank password) with a small LAN: this PC (the API client, `127.0.0.1` as loopback clients are seen) on ether2,
 * a phone and a neighbour CPE (`/ip/neighbor`, Ubiquiti) on ether3, a laptop on wlan1, all in `/ip/arp` and
 * `/interface/bridge/host` (MAC, `on-interface`), leases for all but the PC, the laptop in
 * `/interface/wireless/registration-table` (removing its row disconnects it); ether1 to ether3 and wlan1 run.
 * It only stores rows: print/add/set/remove/enable/disable act on those tables, and every other command (scripts,
 * fetch...) answers `!done` and does nothing, save lease make-static, hotspot logins, the clock, the live readings,
 * ping, backups, export, reset, reboot, device-mode and RoMON below.
 * Logins (API, FTP, SSH) need an enabled `/user` with that password and, if its `address` is not blank, a client IP
 * inside one of its comma-separated entries (`10.0.0.0/8` or a bare IP; loopback clients are seen as 127.0.0.1).
 * Each API login adds a `/user/active` row (`name address via=api when group`, `when` on the router clock, also
 * stored as the user's `last-logged-in`), removed when that connection closes; renaming the user keeps it.
 * `/system/backup/save =name=` writes `<name>.backup` (a packed snapshot of the tables, minus /user/active and
 * /file) to the flash and keeps it in memory; `/system/backup/load =name=` (with or without `.backup`; an uploaded
 * file of another stub works too) restores it after ~200 ms (`!trap no such item` if unknown). `/export =file=` writes `<name>.rsc`:
 * a terse export (`/ip address add address=... interface=...`, keys sorted, yes/no, no passwords) of a few menus
 * (see EXPORTED); without `file` it answers only `!done`. The SSH server runs `/export [terse] [show-sensitive]`
 * (that text, exit 0); any other exec fails (`bad command name ...`, exit 1). `/system/reset-configuration`
 * (`no-defaults`, `keep-users`; an `auto-before-reset.backup` unless `skip-backup`) reseeds after ~200 ms: the
 * factory router, or with no-defaults only single-row menus, hardware and built-in rows (no bridge, addresses,
 * DHCP, firewall, NAT...). Load, reset, `/system/reboot` and `/system/shutdown` reply `!done`, then drop every API
 * session after ~200 ms (tables kept by reboot); load, reset and reboot then close every new connection at once for
 * `rebootMillis` (1.5 s), and a reboot applies a pending device-mode (`pending=false`). `/system/device-mode/update` stores the asked values at once with
 * `pending=true`. `/tool/romon/discover` answers two neighbours (`address` = RoMON id, `identity version board
 * cost hops path`) while `/tool/romon` is enabled, nothing otherwise. `/ip/hotspot/active/login` checks `/ip/hotspot/user` and
 * adds an active row whose `uptime` grows (keys starting with `_` are kept but never printed); hotspot users
 * must name an existing user profile. `/system/clock` ticks: it keeps an offset to the real time, shows
 * `time`/`date` in its `time-zone-name`, and `set` of date (ISO or `dec/16/2026`) and/or time moves that
 * offset. `/system/ntp/client` is a plain single-row menu: it contacts nothing. Its flash is a real temp
 * folder: `/file` lists, adds, rewrites and removes files there, and an FTP and an SFTP server (same address,
 * `/user` logins, see RouterFileServers.kt) serve it, their ports shown in `/ip/service`. Live readings:
 * `/system/health` rows (`name=temperature|voltage value=46|24.1 type=C|V`, drifting a little); `/system/resource`
 * `cpu-load` (percent) and `free-memory` (used share scaled onto `total-memory`) read from this JVM at each print;
 * `/interface` `rx-byte`/`tx-byte` grow with time on running interfaces (ether1 ~400/60 KB/s, bridge ~50/350 KB/s
 * plus the bytes of its own API sessions), and `/interface/monitor-traffic =interface=a[,b] =once=` answers one `!re`
 * per interface with `name`, `rx-bits-per-second`, `tx-bits-per-second` over the counters since its previous call
 * (0 the first time; without `once` it still answers once), `rx-bits-per-second` = `wanSpeedBits` when that is set. `/queue/simple/add` fills `rate=0/0` and `dynamic=false`.
 * `/ping =address= =count=` (4, at most 50) NEVER contacts that address: each echo is a timed TCP connect (1 s) to
 * `OBTELIN_ROUTER_UPLINK` (`host:port`, loopback only, read at each ping), save for an address on one of its own
 * networks (`/ip/address`) that its `/ip/arp` lacks: that one times out at once; accepted = a reply
 * (`time=12ms345us size=56 ttl=64`), else `status=timeout`; rows carry `seq host sent received packet-loss` and
 * `min-rtt avg-rtt max-rtt` once replied; a name (not an IP) is `!trap could not resolve` while `/ip/dns` has no `servers`.
 * The WAN follows the uplink: while it accepts a connection, a dhcp-client on a running port reads `status=bound`
 * `address=192.168.1.50/24 gateway=192.168.1.1`, with a dynamic `/ip/address` and an active dynamic 0.0.0.0/0 in
 * `/ip/route` (other default routes `active` too); closed or unset, `searching...` and none of them.
 * Security seeds: `/ip/firewall/filter` holds the RouterOS 7 defconf rules (input: accept established/related/untracked,
 * drop invalid, accept ICMP, accept to 127.0.0.1; forward: accept in/out ipsec, fasttrack-connection hw-offload, accept
 * established..., drop invalid, drop new !dstnat from WAN), seeded after the others but the LAN (ids *2F..*38, in that
 * order), but NOT the input drop of `in-interface-list=!LAN`; single-row menus start unsafe (mac-server and
 * mac-winbox `all`, neighbor discovery `all`, bandwidth-server, socks, proxy and upnp enabled, `/ip/cloud`,
 * `/interface/l2tp-server/server` without IPsec).
 * `add` honours `place-before=<.id>`. `/interface/wireguard/add` fills a real X25519 `private-key`/`public-key` (or
 * the public key of a given private key), `listen-port=13231`, `mtu=1420`, `running=true`, and its `/interface` row
 * (`type=wg`, running), removed with it. `/ip/hotspot/host` rows (none seeded) show `bypassed=true` while an enabled
 * `/ip/hotspot/ip-binding` of type `bypassed` names their MAC or IP. `/system/device-mode` says `mode=enterprise`.
 * `/ip/hotspot/user/reset-counters` zeroes `uptime bytes-in bytes-out`. Hotspot profiles refuse a `login-by` with
 * `mac-cookie` (`!trap`) unless `macCookie` is true. Scheduler and script rows are stored as sent (`source`,
 * `on-event` and `comment` keep "yes"/"no"), never run.
 * It runs no scripts and reaches no other network: it binds only to the address it is given and replies only to
 * whoever asked. stubs/Start.kt starts it on 127.0.0.1:8728; tests start it in-process.
 */
package com.obtelin.stubs

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.lang.management.ManagementFactory
import java.math.BigInteger
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.interfaces.XECPrivateKey
import java.security.interfaces.XECPublicKey
import java.security.spec.NamedParameterSpec
import java.security.spec.XECPrivateKeySpec
import java.security.spec.XECPublicKeySpec
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.format.ResolverStyle
import java.util.Base64
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.math.sin
import javax.crypto.KeyAgreement
import kotlin.random.Random

class RouterStub(
    val host: String = "127.0.0.1", val port: Int = 8728, mndp: Boolean = true,
    ftpPort: Int = 0, sshPort: Int = 0, ftp: Boolean = true, sftp: Boolean = true,
) : AutoCloseable {
    private val address: InetAddress = InetAddress.getByName(host)
    private val server = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(address, port), 50) }

    private val tables = LinkedHashMap<String, MutableList<MutableMap<String, String>>>()
    private var nextId = 1
    private var clockOffsetMs = 0L // the stub clock minus the real time
    private val clients: MutableSet<Socket> = ConcurrentHashMap.newKeySet()
    private val mndpSocket: DatagramSocket? =
        if (mndp) runCatching { DatagramSocket(InetSocketAddress(address, 5678)) }.getOrNull() else null
    private var mndpSeq = 0
    private var trafficAt = System.nanoTime() // when /interface counters last grew
    private val traffic = HashMap<String, Triple<Long, Long, Long>>() // interface -> rx-byte, tx-byte, nanoTime at its last monitor
    private val apiBytes = java.util.concurrent.atomic.AtomicLongArray(2) // bytes its API sessions received and sent
    private val apiCounted = LongArray(2) // the part of apiBytes already added to the bridge's rx-byte/tx-byte
    @Volatile private var closed = false
    /** How long `/system/reboot` keeps the router silent (connections accepted then closed at once), in ms. */
    @Volatile var rebootMillis: Long = 1500L
    /** The WAN speed `/interface/monitor-traffic` reports as `rx-bits-per-second` when set (else the counters' rate). */
    @Volatile var wanSpeedBits: Long? = null
    @Volatile private var downUntil = 0L // rebooting until then
    /** Whether hotspot profiles accept `login-by=...mac-cookie` (some boxes refuse it: `!trap`, nothing stored). */
    @Volatile var macCookie: Boolean = false

    /** The router's flash: a temp folder, served by `/file`, FTP and SFTP; deleted on close(). */
    val flash: File = Files.createTempDirectory("router-flash").toFile()
    private val fileIds = HashMap<String, String>() // flash-relative name -> .id
    private val backups = HashMap<String, Map<String, List<Map<String, String>>>>() // backup name (no .backup) -> snapshot of the tables
    private var ftpServer: FileServer? = null
    private var sftpServer: FileServer? = null

    /** The rows of one menu (e.g. `/ip/address`), created empty if unknown. Synchronize on the stub. */
    fun table(path: String): MutableList<MutableMap<String, String>> = synchronized(this) { tables.getOrPut(path) { mutableListOf() } }

    init {
        seed()
        nextId = 0x100
        try {
            val auth = { u: String, p: String, from: InetAddress? -> login(u, p, from) != null }
            if (ftp) ftpServer = startFtp(host, ftpPort, flash, auth)
            if (sftp) sftpServer = startSsh(host, sshPort, flash, auth, ::sshCommand)
        } catch (e: Exception) { close(); throw e }
        synchronized(this) { services() }
        daemon("router-stub-accept") {
            while (!closed) {
                val s = runCatching { server.accept() }.getOrNull() ?: break
                if (System.currentTimeMillis() < downUntil) { runCatching { s.close() }; continue }
                clients += s
                daemon("router-stub-client") { serve(s) }
            }
        }
        mndpSocket?.let { sock -> daemon("router-stub-mndp") { mndpLoop(sock) } }
    }

    override fun close() {
        closed = true
        runCatching { server.close() }
        mndpSocket?.close()
        clients.forEach { runCatching { it.close() } }
        clients.clear()
        runCatching { ftpServer?.close() }
        runCatching { sftpServer?.close() }
        flash.deleteRecursively()
    }

    // ---- seeds -------------------------------------------------------------------------------

    private fun seed() {
        one("/system/identity", "name=MikroTik")
        one("/system/resource", "uptime=1h2m3s|version=7.14.3 (stable)|build-time=2024-04-17 12:47:58|free-memory=900000000|" +
            "total-memory=1073741824|cpu=ARM64|cpu-count=4|cpu-load=3|free-hdd-space=100089856|total-hdd-space=134217728|" +
            "architecture-name=arm64|board-name=hAP ax^2|platform=MikroTik")
        one("/system/routerboard", "routerboard=true|board-name=hAP ax^2|model=C52iG-5HaxD2HaxD|serial-number=HF0123456789|" +
            "firmware-type=ipq6000|current-firmware=7.14.3|upgrade-firmware=7.14.3")
        one("/system/license", "software-id=7XQK-4D2M|nlevel=4")
        one("/system/clock", "time=|date=|time-zone-name=UTC|time-zone-autodetect=true")
        tick("/system/clock")
        one("/system/ntp/client", "enabled=false|servers=|mode=unicast|status=")
        one("/system/device-mode", "mode=enterprise|container=false|traffic-gen=false|partitions=false|routerboard=false|" +
            "install-any-version=false|hotspot=true|scheduler=true|fetch=true|romon=true|proxy=true|socks=true|" +
            "bandwidth-test=true|email=true|sniffer=true|zerotier=true|ipsec=true")
        one("/ip/dns", "servers=|allow-remote-requests=true")
        one("/tool/romon", "enabled=false|secrets=")
        fun mac(n: Int) = "78:9A:18:00:00:%02X".format(n)
        val ethers = (1..5).map { "ether$it" }
        rows("/interface", *ethers.mapIndexed { i, e ->
            "name=$e|type=ether|mtu=1500|mac-address=${mac(i + 1)}|running=${i < 3}|disabled=false"
        }.toTypedArray(),
            "name=wlan1|type=wlan|mtu=1500|mac-address=${mac(6)}|running=true|disabled=false",
            "name=bridge|type=bridge|mtu=auto|mac-address=${mac(2)}|running=true|disabled=false")
        rows("/interface/ethernet", *ethers.mapIndexed { i, e -> "name=$e|default-name=$e|mac-address=${mac(i + 1)}" }.toTypedArray())
        rows("/interface/wireless", "name=wlan1|ssid=MikroTik-000006|mode=ap-bridge|band=2ghz-g/n|frequency=2412|" +
            "security-profile=default|disabled=false|mac-address=${mac(6)}")
        rows("/interface/wireless/security-profiles", "name=default|mode=none")
        rows("/interface/bridge", "name=bridge|comment=defconf")
        rows("/interface/bridge/port", *(ethers.drop(1) + "wlan1").map { "interface=$it|bridge=bridge|comment=defconf" }.toTypedArray())
        rows("/interface/list", "name=WAN|comment=defconf", "name=LAN|comment=defconf")
        rows("/interface/list/member", "list=WAN|interface=ether1|comment=defconf", "list=LAN|interface=bridge|comment=defconf")
        rows("/ip/address", "address=192.168.88.1/24|network=192.168.88.0|interface=bridge|comment=defconf")
        rows("/ip/dhcp-client", "interface=ether1|status=searching...|disabled=false|comment=defconf")
        rows("/ip/pool", "name=default-dhcp|ranges=192.168.88.10-192.168.88.254")
        rows("/ip/dhcp-server", "name=defconf|interface=bridge|address-pool=default-dhcp|disabled=false")
        rows("/ip/dhcp-server/network", "address=192.168.88.0/24|gateway=192.168.88.1|dns-server=192.168.88.1|comment=defconf")
        listOf("/ip/route", "/ip/firewall/raw", "/ip/firewall/mangle",
            "/ip/firewall/address-list", "/interface/wireguard", "/interface/wireguard/peers", "/ppp/secret", "/user/active", "/ip/hotspot", "/ip/hotspot/user", "/ip/hotspot/active",
            "/ip/hotspot/host", "/ip/hotspot/ip-binding", "/ip/hotspot/walled-garden", "/queue/simple",
            "/system/scheduler", "/system/script", "/file").forEach { rows(it) }
        rows("/ip/firewall/nat", "chain=srcnat|action=masquerade|out-interface-list=WAN|ipsec-policy=out,none|comment=defconf: masquerade")
        rows("/ip/service", *listOf("telnet" to 23, "ftp" to 21, "www" to 80, "ssh" to 22, "www-ssl" to 443,
            "api" to 8728, "winbox" to 8291, "api-ssl" to 8729).map { (n, p) ->
            "name=$n|port=$p|disabled=${n == "www-ssl" || n == "api-ssl"}|address="
        }.toTypedArray())
        rows("/user", "name=admin|group=full|password=|disabled=false|address=|last-logged-in=")
        val full = "local,telnet,ssh,ftp,reboot,read,write,policy,test,winbox,password,web,sniff,sensitive,api,romon,rest-api"
        rows("/user/group", "name=read|policy=local,telnet,ssh,reboot,read,test,winbox,password,web,sniff,sensitive,api,romon,rest-api",
            "name=write|policy=local,telnet,ssh,reboot,read,write,test,winbox,password,web,sniff,sensitive,api,romon,rest-api",
            "name=full|policy=$full")
        rows("/ip/hotspot/profile", "name=default|html-directory=hotspot")
        rows("/ip/hotspot/user/profile", "name=default|shared-users=1")
        rows("/system/health", "name=temperature|value=46|type=C", "name=voltage|value=24.1|type=V")
        // factory services left open on purpose (security checks must fail on the seed)
        one("/tool/mac-server", "allowed-interface-list=all")
        one("/tool/mac-server/mac-winbox", "allowed-interface-list=all")
        one("/ip/neighbor/discovery-settings", "discover-interface-list=all|protocol=cdp,lldp,mndp")
        one("/tool/bandwidth-server", "enabled=true|authenticate=true|allocate-udp-ports-from=2000|max-sessions=100")
        one("/ip/socks", "enabled=true|port=1080|version=4|connection-idle-timeout=2m|max-connections=200")
        one("/ip/proxy", "enabled=true|port=8080|anonymous=false|cache-administrator=webmaster")
        one("/ip/upnp", "enabled=true|allow-disable-external-interface=false|show-dummy-rule=true")
        one("/ip/cloud", "ddns-enabled=false|ddns-update-interval=none|update-time=true|public-address=127.0.0.1|status=")
        one("/interface/l2tp-server/server", "enabled=false|use-ipsec=false|ipsec-secret=|default-profile=default-encryption|" +
            "authentication=pap,chap,mschap1,mschap2|max-mtu=1450|max-mru=1450")
        // RouterOS 7 defconf firewall, after the other seeds (but the LAN) so they keep their ids; its "input drop !LAN" rule is left out
        val est = "connection-state=established,related,untracked"
        rows("/ip/firewall/filter", *listOf(
            "input|accept|$est|accept established,related,untracked", "input|drop|connection-state=invalid|drop invalid",
            "input|accept|protocol=icmp|accept ICMP", "input|accept|dst-address=127.0.0.1|accept to local loopback (for CAPsMAN)",
            "forward|accept|ipsec-policy=in,ipsec|accept in ipsec policy", "forward|accept|ipsec-policy=out,ipsec|accept out ipsec policy",
            "forward|fasttrack-connection|connection-state=established,related|hw-offload=true|fasttrack",
            "forward|accept|$est|accept established,related, untracked", "forward|drop|connection-state=invalid|drop invalid",
            "forward|drop|connection-state=new|connection-nat-state=!dstnat|in-interface-list=WAN|drop all from WAN not DSTNATed",
        ).map { r -> r.split('|').let { f ->
            (listOf("chain=${f[0]}", "action=${f[1]}") + f.subList(2, f.size - 1) + "disabled=false|comment=defconf: ${f.last()}").joinToString("|")
        } }.toTypedArray())
        // A small LAN: this PC (the API client, 127.0.0.1 as loopback clients are seen) on ether2, a phone and a neighbour CPE
        // on ether3, a laptop on wlan1 (also in the registration table); all in ARP and the bridge hosts, leases but the PC's.
        val lan = listOf("127.0.0.1|3C:52:82:4A:10:01|ether2|", "192.168.88.254|A4:5E:60:12:34:56|ether3|Galaxy-A14",
            "192.168.88.253|24:A4:3C:0B:2E:11|ether3|ubnt", "192.168.88.252|F0:99:B6:00:00:07|wlan1|MacBook-Awa").map { it.split('|') }
        rows("/ip/arp", *lan.map { (ip, m) -> "address=$ip|mac-address=$m|interface=bridge|status=reachable|dynamic=true|complete=true" }.toTypedArray())
        rows("/interface/bridge/host", *lan.map { (_, m, p) -> "mac-address=$m|on-interface=$p|bridge=bridge|local=false|dynamic=true" }.toTypedArray())
        rows("/ip/dhcp-server/lease", *lan.drop(1).map { (ip, m, _, h) ->
            "address=$ip|mac-address=$m|host-name=$h|server=defconf|status=bound|dynamic=true" }.toTypedArray())
        rows("/ip/neighbor", "interface=ether3|address=192.168.88.253|mac-address=24:A4:3C:0B:2E:11|identity=Antenne-Est|platform=AirOS|" +
            "board=NanoStation M5|version=6.3.11")
        rows("/interface/wireless/registration-table", "interface=wlan1|mac-address=F0:99:B6:00:00:07|signal-strength=-58dBm@1Mbps|" +
            "tx-rate=144.4Mbps-20MHz/2S/SGI|rx-rate=130Mbps-20MHz/2S|uptime=12m4s|bytes=1843200,52428800|last-ip=192.168.88.252")
    }

    /** `/ip/service` shows the FTP and SSH servers' real ports (off = disabled). */
    private fun services() {
        for ((name, srv) in listOf("ftp" to ftpServer, "ssh" to sftpServer)) tables["/ip/service"]?.firstOrNull { it["name"] == name }
            ?.let { r -> srv?.let { r["port"] = it.port.toString() }; r["disabled"] = (srv == null).toString() }
    }

    private fun parse(spec: String): MutableMap<String, String> =
        spec.split('|').associateTo(LinkedHashMap()) { it.substringBefore('=') to it.substringAfter('=', "") }

    /** A single-row menu: its row carries no `.id`, as on a real router. */
    private fun one(menu: String, spec: String) { tables[menu] = mutableListOf(parse(spec)) }

    private fun rows(menu: String, vararg specs: String) {
        tables[menu] = specs.mapTo(mutableListOf()) { s -> linkedMapOf(".id" to newId()).apply { putAll(parse(s)) } }
    }

    private fun newId() = "*" + (nextId++).toString(16).uppercase()

    // ---- API ---------------------------------------------------------------------------------

    private fun serve(s: Socket) {
        var active: MutableMap<String, String>? = null // this connection's /user/active row
        try {
            s.use {
                val inp = BufferedInputStream(s.getInputStream())
                val out = BufferedOutputStream(s.getOutputStream())
                var loggedIn = false
                while (!closed) {
                    val words = readSentence(inp) ?: break
                    apiBytes.addAndGet(0, words.sumOf { it.toByteArray().size + 1L } + 1)
                    if (words.isEmpty()) continue
                    val cmd = words[0]
                    val attrs = LinkedHashMap<String, String>()
                    val queries = mutableListOf<String>()
                    var tag: String? = null
                    for (w in words.drop(1)) when {
                        w.startsWith(".tag=") -> tag = w.substring(5)
                        w.startsWith("=") -> w.indexOf('=', 1).let { i ->
                            if (i < 0) attrs[w.substring(1)] = "" else attrs[w.substring(1, i)] = w.substring(i + 1)
                        }
                        w.startsWith("?") -> queries += w.substring(1)
                    }
                    if (cmd == "/quit") {
                        writeSentence(out, listOf("!fatal", "session terminated on request")); out.flush(); break
                    }
                    val replies = when {
                        cmd == "/login" -> login(attrs["name"], attrs["password"].orEmpty(), s.inetAddress)?.let { u ->
                            active?.let(::logout); active = activeRow(u, s.inetAddress); loggedIn = true; done()
                        } ?: trap("invalid user name or password (6)")
                        !loggedIn -> trap("not logged in")
                        else -> exec(cmd, attrs, queries)
                    }
                    for (r in replies) writeSentence(out, if (tag != null) r + ".tag=$tag" else r)
                    out.flush()
                }
            }
        } catch (_: Exception) {
            // client gone or stub closed
        } finally {
            clients -= s
            active?.let(::logout)
        }
    }

    /** The `/user` row of [name] if the password matches, the user is enabled and [from] is inside its `address` list (if any). */
    private fun login(name: String?, password: String, from: InetAddress?): MutableMap<String, String>? = synchronized(this) {
        tables["/user"].orEmpty().firstOrNull { it["name"] == name && it["password"].orEmpty() == password && it["disabled"] != "true" }
            ?.takeIf { u -> allowed(u["address"].orEmpty(), from) }
    }

    /** Whether [ip] is inside one of [list]'s comma-separated entries (`10.0.0.0/8` or a bare IP); a blank list allows all. */
    private fun allowed(list: String, ip: InetAddress?): Boolean {
        val entries = list.split(',').map { it.trim() }.filter { it.isNotEmpty() }.ifEmpty { return true }
        val b = ip?.address ?: return false
        return entries.any { e -> runCatching {
            val net = InetAddress.ofLiteral(e.substringBefore('/')).address
            val bits = e.substringAfter('/', "").toIntOrNull() ?: (net.size * 8)
            net.size == b.size && (0 until bits).all { i -> (net[i / 8].toInt() xor b[i / 8].toInt()) and (0x80 ushr (i % 8)) == 0 }
        }.getOrDefault(false) }
    }

    /** A `/user/active` row for an API login (the router clock's time in `when`), kept until that connection closes. */
    private fun activeRow(u: MutableMap<String, String>, from: InetAddress): MutableMap<String, String> = synchronized(this) {
        val at = clockNow(tables["/system/clock"]?.firstOrNull().orEmpty()).format(TIME)
        u["last-logged-in"] = at
        linkedMapOf(".id" to newId(), "name" to u["name"].orEmpty(), "address" to from.hostAddress, "via" to "api",
            "when" to at, "group" to u["group"].orEmpty()).also { table("/user/active") += it }
    }

    private fun logout(row: Map<String, String>) = synchronized(this) { tables["/user/active"]?.removeIf { it === row } }

    private fun done() = listOf(listOf("!done"))
    private fun trap(msg: String) = listOf(listOf("!trap", "=message=$msg"), listOf("!done"))

    private fun exec(cmd: String, a: Map<String, String>, q: List<String>): List<List<String>> = if (cmd == "/ping") ping(a) else synchronized(this) {
        val menu = cmd.substringBeforeLast('/')
        val verb = cmd.substringAfterLast('/')
        if (menu == "/file") {
            tables[menu] = fileRows() // the flash as it is now (FTP/SFTP may have changed it)
            if (verb in setOf("add", "set", "remove")) return runCatching { fileCmd(verb, a) }.getOrElse { trap("failure: ${it.message}") }
        }
        val rows = tables[menu]
        val values = a.filterKeys { !it.startsWith(".") && it != "numbers" && it != "place-before" }
            .mapValues { (k, v) -> if (k in TEXT) v else YES_NO[v] ?: v }
        if (menu == "/ip/hotspot/user" && verb in setOf("add", "set")) values["profile"]?.let { p ->
            if (tables["/ip/hotspot/user/profile"].orEmpty().none { it["name"] == p }) return trap("input does not match any value of profile")
        }
        if (menu == "/ip/hotspot/profile" && verb in setOf("add", "set") && !macCookie &&
            values["login-by"].orEmpty().contains("mac-cookie")) return trap("input does not match any value of login-by")
        if (menu == "/system/clock" && verb == "set") return clockSet(values)
        special(cmd, a, values)?.let { return it }
        when (verb) {
            "print", "getall" -> {
                tick(menu)
                val props = a[".proplist"]?.split(',')?.filter { it.isNotEmpty() }?.toSet()
                rows.orEmpty().filter { r -> q.all { matches(r, it) } }.map { r ->
                    listOf("!re") + r.filter { (k, _) -> (props == null || k in props) && !k.startsWith("_") &&
                        !(menu == "/user" && k == "password") }
                        .map { (k, v) -> "=$k=$v" }
                } + done()
            }
            "add" -> {
                val t = tables.getOrPut(menu) { mutableListOf() }
                val name = values["name"]
                val at = a["place-before"]?.let { pb -> t.indexOfFirst { it[".id"] == pb }.takeIf { it >= 0 } ?: return trap("no such item") }
                if (name != null && t.any { it["name"] == name }) trap("failure: already have such name")
                else {
                    val wg = if (menu == "/interface/wireguard") wireguard(values) ?: return trap("invalid value for argument private-key") else emptyMap()
                    val id = newId()
                    t.add(at ?: t.size, linkedMapOf(".id" to id).apply {
                        putAll(values); putAll(wg)
                        if (menu == "/queue/simple") { putIfAbsent("rate", "0/0"); putIfAbsent("dynamic", "false") }
                    })
                    if (wg.isNotEmpty()) table("/interface") += linkedMapOf(".id" to newId(), "name" to name.orEmpty(), "type" to "wg",
                        "mtu" to "1420", "running" to "true", "disabled" to "false")
                    listOf(listOf("!done", "=ret=$id"))
                }
            }
            "set" -> targets(menu, a, single = true)?.let { ts -> ts.forEach { it.putAll(values) }; done() } ?: trap("no such item")
            "remove" -> targets(menu, a)?.let { ts -> rows!!.removeIf { r -> ts.any { it === r } }
                if (menu == "/interface/wireguard") tables["/interface"]?.removeIf { r -> r["type"] == "wg" && ts.any { it["name"] == r["name"] } }
                done() } ?: trap("no such item")
            "enable", "disable" -> targets(menu, a)?.let { ts ->
                ts.forEach { it["disabled"] = (cmd.endsWith("/disable")).toString() }; done()
            } ?: trap("no such item")
            "make-static" -> targets(menu, a)?.let { ts -> ts.forEach { it["dynamic"] = "false" }; done() } ?: trap("no such item")
            "reset-counters" -> if (menu != "/ip/hotspot/user") done() else targets(menu, a)?.let { ts ->
                ts.forEach { it += mapOf("uptime" to "0s", "bytes-in" to "0", "bytes-out" to "0") }; done()
            } ?: trap("no such item")
            "login" -> if (menu == "/ip/hotspot/active") hotspotLogin(a) else done()
            "monitor-traffic" -> if (menu == "/interface") monitorTraffic(a) else done()
            else -> done() // scripts, reboot, fetch...: nothing runs here
        }
    }

    // ---- backups, export, reset, reboot, device-mode, RoMON ---------------------------------

    /** The replies of the commands below, or null for any other command. Called under the lock. */
    private fun special(cmd: String, a: Map<String, String>, v: Map<String, String>): List<List<String>>? = when (cmd) {
        "/export" -> a["file"]?.let { f ->
            val p = flashPath(if (f.endsWith(".rsc")) f else "$f.rsc") ?: return trap("invalid file name")
            Files.createDirectories(p.parent); Files.writeString(p, export()); tables["/file"] = fileRows(); done()
        } ?: done() // RouterOS API: an export without file gives nothing back
        "/system/backup/save" -> {
            val name = a["name"]?.removeSuffix(".backup")?.ifEmpty { null }
                ?: "${tables["/system/identity"]?.firstOrNull()?.get("name") ?: "MikroTik"}-${LocalDateTime.now().format(STAMP)}"
            if (saveBackup(name)) done() else trap("failure: invalid file name")
        }
        "/system/backup/load" -> {
            val name = a["name"].orEmpty().removeSuffix(".backup")
            val snap = backups[name] ?: flashPath("$name.backup")?.let { p -> runCatching { unpack(Files.readAllBytes(p)) }.getOrNull() }
            if (snap == null) trap("no such item") else { restart { // like a reboot: the restored tables, then silent
                val active = table("/user/active")
                tables.clear(); snap.forEach { (m, rs) -> tables[m] = rs.mapTo(mutableListOf()) { LinkedHashMap(it) } }
                tables["/user/active"] = active; tables["/file"] = fileRows(); services()
            }; done() }
        }
        "/system/reset-configuration" -> {
            if (!flag(a, "skip-backup")) saveBackup("auto-before-reset")
            restart { reseed(flag(a, "no-defaults"), flag(a, "keep-users")) }; done()
        }
        "/system/reboot" -> { restart { // a pending device-mode takes effect; tables kept
            tables["/system/device-mode"]?.firstOrNull()?.set("pending", "false")
        }; done() }
        "/system/shutdown" -> { restart(down = false) {}; done() }
        "/system/device-mode/update" -> { // the real router waits for a button press (or a power cycle) to apply them
            tables["/system/device-mode"]?.firstOrNull()?.let { it.putAll(v - "activation-timeout"); it["pending"] = "true" }; done()
        }
        "/tool/romon/discover" -> if (tables["/tool/romon"]?.firstOrNull()?.get("enabled") != "true") done() else listOf(
            "address=78:9A:18:00:01:01|identity=Relais-Nord|version=7.14.3 (stable)|board=hAP ac^2|cost=200|hops=1|path=78:9A:18:00:01:01",
            "address=78:9A:18:00:02:02|identity=Kiosque-Est|version=7.12.1 (stable)|board=hAP ax lite|cost=400|hops=2|" +
                "path=78:9A:18:00:01:01,78:9A:18:00:02:02",
        ).map { r -> listOf("!re") + parse(r).map { (k, x) -> "=$k=$x" } } + done()
        else -> null
    }

    private fun flag(a: Map<String, String>, key: String) = a[key]?.let { it.isEmpty() || it == "yes" || it == "true" } == true

    /**
     * After ~200 ms (the reply gone out): [body] under the lock, then every API session dropped, as a reboot would,
     * and with [down] every new connection refused for rebootMillis.
     */
    private fun restart(down: Boolean = true, body: () -> Unit) = daemon("router-stub-restart") {
        Thread.sleep(200)
        if (closed) return@daemon
        synchronized(this) { body(); if (down) downUntil = System.currentTimeMillis() + rebootMillis }
        clients.forEach { runCatching { it.close() } }
    }

    /** The factory tables again (ids as at start); [bare]: no defconf, only the hardware and built-in rows; [keepUsers]: /user kept. */
    private fun reseed(bare: Boolean, keepUsers: Boolean) {
        val users = tables["/user"]; val groups = tables["/user/group"]; val active = tables["/user/active"]
        val keepNext = nextId
        tables.clear(); nextId = 1; seed(); nextId = keepNext
        if (bare) {
            val builtIn = setOf("/interface", "/interface/ethernet", "/interface/wireless", "/interface/wireless/security-profiles", "/user",
                "/user/group", "/ip/service", "/system/health", "/ip/hotspot/profile", "/ip/hotspot/user/profile")
            tables.forEach { (m, rs) -> if (m !in SINGLE && m !in builtIn) rs.clear() }
            tables["/interface"]?.removeIf { it["type"] == "bridge" }
        }
        if (keepUsers) { users?.let { tables["/user"] = it }; groups?.let { tables["/user/group"] = it } }
        active?.let { tables["/user/active"] = it }
        tables["/file"] = fileRows(); services()
    }

    /** `<name>.backup` on the flash (the packed snapshot) and the snapshot in memory; false for a bad name. */
    private fun saveBackup(name: String): Boolean {
        val p = flashPath("$name.backup") ?: return false
        val snap = tables.filterKeys { it != "/user/active" && it != "/file" }.mapValues { (_, rs) -> rs.map { LinkedHashMap(it) } }
        Files.createDirectories(p.parent); Files.write(p, pack(snap))
        backups[name] = snap; tables["/file"] = fileRows()
        return true
    }

    private fun pack(snap: Map<String, List<Map<String, String>>>): ByteArray = ByteArrayOutputStream().also { b ->
        DataOutputStream(b).run {
            writeInt(BACKUP_MAGIC); writeInt(snap.size)
            snap.forEach { (m, rs) -> writeUTF(m); writeInt(rs.size); rs.forEach { r -> writeInt(r.size); r.forEach { (k, v) -> writeUTF(k); writeUTF(v) } } }
        }
    }.toByteArray()

    private fun unpack(bytes: ByteArray): Map<String, List<Map<String, String>>> = DataInputStream(bytes.inputStream()).run {
        require(readInt() == BACKUP_MAGIC) { "not a backup" }
        (1..readInt()).associate { readUTF() to (1..readInt()).map { (1..readInt()).associateTo(LinkedHashMap()) { readUTF() to readUTF() } } }
    }

    /** `/export terse` of a few menus: `/ip address add address=... interface=...` lines, keys sorted, no passwords. */
    private fun export(): String = synchronized(this) {
        fun ros(k: String, v: String) = if (k in TEXT) v else mapOf("true" to "yes", "false" to "no")[v] ?: v
        fun quote(v: String) = if (v.none { it.isWhitespace() || it in "\"\\;$[]{}=?#" }) v
            else "\"" + v.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$") + "\""
        val res = tables["/system/resource"]?.firstOrNull().orEmpty(); val rb = tables["/system/routerboard"]?.firstOrNull().orEmpty()
        val head = "# ${clockNow(tables["/system/clock"]?.firstOrNull().orEmpty()).format(TIME)} by RouterOS " +
            "${res["version"].orEmpty().substringBefore(' ')}\n# software id = ${tables["/system/license"]?.firstOrNull()?.get("software-id").orEmpty()}\n" +
            "#\n# model = ${rb["model"].orEmpty()}\n# serial number = ${rb["serial-number"].orEmpty()}\n"
        head + EXPORTED.flatMap { m ->
            tables[m].orEmpty().map { r ->
                val args = r.filter { (k, v) -> v.isNotEmpty() && !k.startsWith(".") && !k.startsWith("_") && k !in NOT_EXPORTED &&
                    !(k == "disabled" && v == "false") }.toSortedMap().map { (k, v) -> "$k=${quote(ros(k, v))}" }
                "${m.replace('/', ' ').trim().let { "/$it" }} ${if (m in SINGLE) "set" else "add"} ${args.joinToString(" ")}".trimEnd()
            }
        }.joinToString("") { "$it\n" }
    }

    /** An SSH exec command: `/export [terse] [show-sensitive]` prints the export (exit 0); anything else fails (exit 1). */
    private fun sshCommand(line: String): Pair<Int, String> {
        val words = line.trim().split(Regex("\\s+"))
        return when {
            words[0] != "/export" -> 1 to "bad command name ${words[0].trimStart('/').substringBefore('/')} (line 1 column 2)\n"
            words.drop(1).any { it !in setOf("terse", "show-sensitive") } -> 1 to "expected end of command (line 1 column 9)\n"
            else -> 0 to export()
        }
    }

    /** Rows named by `.id` / `numbers` (ids or names, comma-separated); null if any is unknown. */
    private fun targets(menu: String, a: Map<String, String>, single: Boolean = false): List<MutableMap<String, String>>? {
        val rows = tables[menu] ?: return null
        val ref = a[".id"] ?: a["numbers"]
        if (ref == null) return if (single && menu in SINGLE && rows.size == 1) rows else null
        val found = ref.split(',').filter { it.isNotEmpty() }.map { id -> rows.firstOrNull { it[".id"] == id || it["name"] == id } ?: return null }
        return found.ifEmpty { null }
    }

    /**
     * `/interface/wireguard/add`: a real X25519 pair (base64 of the raw 32 bytes, RFC 7748 little-endian), or the public key
     * of a given `private-key` (null if that is not 32 bytes of base64); `listen-port` 13231 and `mtu` 1420 unless given.
     */
    private fun wireguard(v: Map<String, String>): Map<String, String>? {
        val b64 = Base64.getEncoder()
        val (priv, pub) = v["private-key"]?.let { k ->
            val raw = runCatching { Base64.getDecoder().decode(k) }.getOrNull()?.takeIf { it.size == 32 } ?: return null
            val x = KeyFactory.getInstance("X25519"); val ka = KeyAgreement.getInstance("X25519")
            ka.init(x.generatePrivate(XECPrivateKeySpec(NamedParameterSpec.X25519, raw)))
            ka.doPhase(x.generatePublic(XECPublicKeySpec(NamedParameterSpec.X25519, BigInteger.valueOf(9))), true) // u = 9: the base point
            raw to ka.generateSecret()
        } ?: KeyPairGenerator.getInstance("X25519").generateKeyPair().let { kp ->
            val u = (kp.public as XECPublicKey).u.toByteArray() // big-endian, maybe with a sign byte
            (kp.private as XECPrivateKey).scalar.get() to ByteArray(32) { i -> if (i < u.size) u[u.size - 1 - i] else 0 }
        }
        return mapOf("private-key" to b64.encodeToString(priv), "public-key" to b64.encodeToString(pub),
            "listen-port" to (v["listen-port"] ?: "13231"), "mtu" to (v["mtu"] ?: "1420"), "running" to "true")
    }

    private fun matches(r: Map<String, String>, q: String): Boolean = when {
        q.startsWith("#") -> true // query-stack operators are not supported: ignored
        q.startsWith("-") -> r[q.substring(1)].isNullOrEmpty()
        '=' in q -> r[q.substringBefore('=')].orEmpty() == q.substringAfter('=')
        else -> !r[q].isNullOrEmpty()
    }

    // ---- hotspot logins, clock -------------------------------------------------------------

    private fun hotspotLogin(a: Map<String, String>): List<List<String>> {
        val user = a["user"] ?: return trap("invalid username or password")
        tables["/ip/hotspot/user"].orEmpty().firstOrNull {
            it["name"] == user && it["password"].orEmpty() == a["password"].orEmpty() && it["disabled"] != "true"
        } ?: return trap("invalid username or password")
        tables.getOrPut("/ip/hotspot/active") { mutableListOf() } += linkedMapOf(".id" to newId(),
            "server" to (tables["/ip/hotspot"]?.firstOrNull()?.get("name") ?: "hotspot1"), "user" to user,
            "address" to a["ip"].orEmpty(), "mac-address" to a["mac-address"].orEmpty(), "login-by" to "http-chap",
            "uptime" to "0s", "_login" to System.currentTimeMillis().toString())
        return done()
    }

    /** Refreshes a menu's live values before print: the clock's time/date, active hotspot users' uptime, the readings. */
    private fun tick(menu: String) {
        val now = System.currentTimeMillis()
        when (menu) {
            "/system/clock" -> tables[menu]?.firstOrNull()?.let { r ->
                val t = clockNow(r); r["time"] = t.format(HMS); r["date"] = t.toLocalDate().toString()
            }
            "/ip/dhcp-client", "/ip/route", "/ip/address" -> wanState()
            "/ip/hotspot/host" -> tables[menu]?.forEach { h -> // bypassed while an enabled bypassed binding names its MAC or IP
                h["bypassed"] = tables["/ip/hotspot/ip-binding"].orEmpty().any { b -> b["type"] == "bypassed" && b["disabled"] != "true" &&
                    listOf("mac-address", "address").any { k -> !b[k].isNullOrBlank() && b[k].equals(h[k], ignoreCase = true) } }.toString()
            }
            "/ip/hotspot/active" -> tables[menu]?.forEach { r -> r["_login"]?.toLongOrNull()?.let { r["uptime"] = uptime((now - it) / 1000) } }
            "/system/health" -> tables[menu]?.forEach { r -> when (r["name"]) {
                "temperature" -> r["value"] = ((r["value"]?.toIntOrNull() ?: 46) + Random.nextInt(-1, 2)).coerceIn(42, 52).toString()
                "voltage" -> r["value"] = "%.1f".format(Locale.ROOT,
                    ((r["value"]?.toDoubleOrNull() ?: 24.1) + Random.nextInt(-1, 2) / 10.0).coerceIn(23.8, 24.4))
            } }
            "/system/resource" -> tables[menu]?.firstOrNull()?.let { r -> // this JVM's own load and memory
                val os = ManagementFactory.getOperatingSystemMXBean() as? com.sun.management.OperatingSystemMXBean
                val load = os?.processCpuLoad?.takeIf { it >= 0 } ?: os?.cpuLoad ?: 0.0
                r["cpu-load"] = (if (load.isNaN() || load < 0) 0 else (load * 100).roundToInt().coerceIn(0, 100)).toString()
                val rt = Runtime.getRuntime()
                val used = (rt.totalMemory() - rt.freeMemory()).toDouble() / rt.totalMemory() // share of the heap in use
                val total = (r["total-memory"]?.toLongOrNull() ?: 0).coerceAtLeast(0)
                r["free-memory"] = (total - (total * used.coerceIn(0.0, 1.0)).roundToLong()).coerceIn(0, total).toString()
            }
            "/interface" -> { // running interfaces' counters grow with the time since the last look, in a slow wave
                val at = System.nanoTime(); val dt = (at - trafficAt) / 1e9; trafficAt = at
                val api = LongArray(2) { k -> apiBytes[k] - apiCounted[k] }.also { d -> apiCounted[0] += d[0]; apiCounted[1] += d[1] }
                tables[menu]?.forEachIndexed { i, r ->
                    val (rx, tx) = when {
                        r["running"] != "true" || r["disabled"] == "true" -> 0 to 0
                        r["name"] == "ether1" -> 400_000 to 60_000
                        r["type"] == "bridge" -> 50_000 to 350_000
                        else -> 20_000 to 20_000
                    }
                    val wave = at / 7e9 + i
                    val own = if (r["name"] == "bridge") api else LongArray(2) // its own API traffic crosses the bridge
                    r["rx-byte"] = ((r["rx-byte"]?.toLongOrNull() ?: 0) + (rx * (1 + 0.3 * sin(wave)) * dt).roundToLong() + own[0]).toString()
                    r["tx-byte"] = ((r["tx-byte"]?.toLongOrNull() ?: 0) + (tx * (1 + 0.3 * cos(wave)) * dt).roundToLong() + own[1]).toString()
                }
            }
        }
    }

    /**
     * The uplink seen from the WAN: while `OBTELIN_ROUTER_UPLINK` accepts a connection, each enabled dhcp-client on a
     * running port is `bound` (address 192.168.1.50/24, gateway 192.168.1.1) with its dynamic address and an active
     * 0.0.0.0/0 route; otherwise it is `searching...` without them, and other default routes are inactive.
     */
    private fun wanState() {
        val up = uplink()?.let { to -> runCatching { Socket().use { it.connect(to, 300) } }.isSuccess } == true
        val addrs = table("/ip/address"); val routes = table("/ip/route")
        tables["/ip/dhcp-client"].orEmpty().forEach { c ->
            val wan = c["interface"].orEmpty()
            val bound = up && c["disabled"] != "true" && tables["/interface"].orEmpty().any { it["name"] == wan && it["running"] == "true" }
            addrs.removeIf { it["_dhcp"] == wan && !bound }; routes.removeIf { it["_dhcp"] == wan && !bound }
            if (!bound) { c["status"] = "searching..."; c.remove("address"); c.remove("gateway"); return@forEach }
            c += mapOf("status" to "bound", "address" to "192.168.1.50/24", "gateway" to "192.168.1.1")
            if (addrs.none { it["_dhcp"] == wan }) addrs += linkedMapOf(".id" to newId(), "address" to "192.168.1.50/24",
                "network" to "192.168.1.0", "interface" to wan, "dynamic" to "true", "_dhcp" to wan)
            if (routes.none { it["_dhcp"] == wan }) routes += linkedMapOf(".id" to newId(), "dst-address" to "0.0.0.0/0",
                "gateway" to "192.168.1.1", "distance" to "1", "dynamic" to "true", "active" to "true", "_dhcp" to wan)
        }
        routes.filter { it["dst-address"] == "0.0.0.0/0" && it["_dhcp"] == null }.forEach { it["active"] = up.toString() }
    }

    /** `/interface/monitor-traffic`: one `!re` per named interface, its bit rates since the previous call (0 the first time). */
    private fun monitorTraffic(a: Map<String, String>): List<List<String>> {
        tick("/interface")
        val at = System.nanoTime()
        val names = a["interface"].orEmpty().split(',').filter { it.isNotEmpty() }.ifEmpty { return trap("no such item") }
        val rows = names.map { n -> tables["/interface"].orEmpty().firstOrNull { it["name"] == n || it[".id"] == n } ?: return trap("no such item") }
        return rows.map { r ->
            val name = r["name"].orEmpty()
            val rx = r["rx-byte"]?.toLongOrNull() ?: 0; val tx = r["tx-byte"]?.toLongOrNull() ?: 0
            val prev = traffic.put(name, Triple(rx, tx, at))
            val secs = prev?.let { (at - it.third) / 1e9 } ?: 0.0
            fun bps(now: Long, then: Long?) = if (then == null || secs <= 0) 0 else ((now - then) * 8 / secs).roundToLong().coerceAtLeast(0)
            listOf("!re", "=name=$name", "=rx-bits-per-second=${wanSpeedBits ?: bps(rx, prev?.first)}", "=tx-bits-per-second=${bps(tx, prev?.second)}")
        } + done()
    }

    // ---- /ping: timed connects to the loopback uplink, never to the address named ----------

    private fun ping(a: Map<String, String>): List<List<String>> { // outside the lock: echoes may take up to a second each
        val host = a["address"]?.ifEmpty { null } ?: return trap("missing value(s) of argument(s) address")
        val count = (a["count"]?.toIntOrNull() ?: 4).coerceIn(1, 50)
        if (runCatching { InetAddress.ofLiteral(host) }.isFailure && synchronized(this) { tables["/ip/dns"]?.firstOrNull()?.get("servers").isNullOrBlank() })
            return trap("could not resolve $host") // a name needs DNS servers
        // An address on one of its own networks answers only if its /ip/arp has it; any other goes out by the uplink.
        val silent = synchronized(this) {
            val nets = tables["/ip/address"].orEmpty().mapNotNull { it["address"]?.ifEmpty { null } }
            val ip = runCatching { InetAddress.ofLiteral(host) }.getOrNull()
            ip != null && nets.isNotEmpty() && allowed(nets.joinToString(","), ip) && tables["/ip/arp"].orEmpty().none { it["address"] == host }
        }
        val uplink = if (silent) null else uplink()
        val rtts = mutableListOf<Long>() // microseconds
        fun us(t: Long) = "${t / 1000}ms${t % 1000}us"
        return (0 until count).map { seq ->
            val rtt = uplink?.let { to -> // accepted = a reply; refused, closed or 1 s without answer = a timeout
                runCatching { Socket().use { s -> val t0 = System.nanoTime(); s.connect(to, 1000); (System.nanoTime() - t0) / 1000 } }.getOrNull()
            }
            rtt?.let { rtts += it }
            listOf("!re", "=seq=$seq", "=host=$host") +
                (if (rtt != null) listOf("=time=${us(rtt)}", "=size=56", "=ttl=64") else listOf("=status=timeout")) +
                listOf("=sent=${seq + 1}", "=received=${rtts.size}", "=packet-loss=${(seq + 1 - rtts.size) * 100 / (seq + 1)}") +
                (if (rtts.isEmpty()) emptyList() else listOf("=min-rtt=${us(rtts.min())}", "=avg-rtt=${us(rtts.sum() / rtts.size)}", "=max-rtt=${us(rtts.max())}"))
        } + done()
    }

    /** `OBTELIN_ROUTER_UPLINK` (`host:port`, an IP literal or localhost, loopback only), or null. */
    private fun uplink(): InetSocketAddress? {
        val v = System.getenv("OBTELIN_ROUTER_UPLINK")?.trim()?.ifEmpty { null } ?: return null
        val h = v.substringBeforeLast(':').removeSurrounding("[", "]")
        val port = v.substringAfterLast(':', "").toIntOrNull()?.takeIf { it in 1..65535 } ?: return null
        val addr = runCatching { if (h == "localhost") InetAddress.getLoopbackAddress() else InetAddress.ofLiteral(h) }.getOrNull()
        return addr?.takeIf { it.isLoopbackAddress }?.let { InetSocketAddress(it, port) }
    }

    private fun zone(r: Map<String, String>): ZoneId = runCatching { ZoneId.of(r["time-zone-name"]) }.getOrDefault(ZoneOffset.UTC)
    private fun clockNow(r: Map<String, String>): LocalDateTime =
        LocalDateTime.ofInstant(Instant.ofEpochMilli(System.currentTimeMillis() + clockOffsetMs), zone(r))

    /** `/system/clock/set`: the zone is stored; a date and/or time moves the offset so that the shown local time is it. */
    private fun clockSet(v: Map<String, String>): List<List<String>> {
        val r = tables["/system/clock"]!!.first()
        val date = v["date"]?.let { s -> DATES.firstNotNullOfOrNull { f -> runCatching { LocalDate.parse(s.trim(), f) }.getOrNull() }
            ?: return trap("invalid value for argument date") }
        val time = v["time"]?.let { s -> runCatching { LocalTime.parse(s.trim(), HMS_IN) }.getOrNull() ?: return trap("invalid value for argument time") }
        r.putAll(v - "date" - "time")
        if (date != null || time != null) {
            val shown = clockNow(r)
            val want = LocalDateTime.of(date ?: shown.toLocalDate(), time ?: shown.toLocalTime())
            clockOffsetMs = want.atZone(zone(r)).toInstant().toEpochMilli() - System.currentTimeMillis()
        }
        tick("/system/clock")
        return done()
    }

    /** RouterOS durations: `1w2d3h4m5s`, zero parts left out, `0s` for none. */
    private fun uptime(secs: Long): String = listOf(604800L to "w", 86400L to "d", 3600L to "h", 60L to "m", 1L to "s")
        .fold("" to secs) { (s, left), (u, n) -> (if (left >= u) "$s${left / u}$n" else s) to left % u }.first.ifEmpty { "0s" }

    // ---- /file: the flash folder --------------------------------------------------------------

    private fun fileCmd(verb: String, a: Map<String, String>): List<List<String>> {
        when (verb) {
            "add" -> {
                val p = flashPath(a["name"]) ?: return trap("invalid file name")
                if (Files.exists(p)) return trap("failure: already exists")
                if (a["type"] == "directory") Files.createDirectories(p)
                else { Files.createDirectories(p.parent); Files.writeString(p, a["contents"].orEmpty()) }
                tables["/file"] = fileRows()
                return listOf(listOf("!done", "=ret=${fileIds[flash.toPath().relativize(p).joinToString("/")]}"))
            }
            "set" -> {
                val ts = targets("/file", a, single = true) ?: return trap("no such item")
                val contents = a["contents"] ?: return done()
                if (ts.any { it["type"] == "directory" }) return trap("failure: is a directory")
                ts.forEach { Files.writeString(File(flash, it["name"]!!).toPath(), contents) }
            }
            else -> (targets("/file", a) ?: return trap("no such item")).forEach { File(flash, it["name"]!!).deleteRecursively() }
        }
        tables["/file"] = fileRows()
        return done()
    }

    /** A name inside the flash folder ('..' escapes and the folder itself refused). */
    private fun flashPath(name: String?): Path? {
        val root = flash.toPath()
        val p = root.resolve(name?.trim('/')?.ifEmpty { null } ?: return null).normalize()
        return p.takeIf { it.startsWith(root) && it != root }
    }

    private fun fileRows(): MutableList<MutableMap<String, String>> =
        flash.walkTopDown().drop(1).mapNotNull { f ->
            val at = runCatching { Files.readAttributes(f.toPath(), BasicFileAttributes::class.java) }.getOrNull() ?: return@mapNotNull null
            val name = f.toRelativeString(flash).replace(File.separatorChar, '/')
            val ext = name.substringAfterLast('/').substringAfterLast('.', "")
            linkedMapOf(".id" to fileIds.getOrPut(name) { newId() }, "name" to name).apply {
                this["type"] = if (at.isDirectory) "directory" else if (ext.isEmpty()) "file" else ".$ext file"
                if (!at.isDirectory) this["size"] = at.size().toString()
                this["creation-time"] = LocalDateTime.ofInstant(at.creationTime().toInstant(), ZoneId.systemDefault()).format(TIME)
                if (at.isRegularFile && at.size() <= 4096) runCatching { f.readBytes() }.getOrNull()
                    ?.takeIf { b -> b.none { it == 0.toByte() } }
                    ?.let { b -> runCatching { Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(b)).toString() }.getOrNull() }
                    ?.let { this["contents"] = it }
            }
        }.sortedBy { it["name"] }.toMutableList()

    // ---- wire format -------------------------------------------------------------------------

    private fun readByte(inp: InputStream): Int = inp.read().also { if (it < 0) throw EOFException() }

    private fun readLength(inp: InputStream): Int {
        val b = readByte(inp)
        fun more(n: Int, start: Int) = (1..n).fold(start) { acc, _ -> (acc shl 8) or readByte(inp) }
        return when {
            b and 0x80 == 0 -> b
            b and 0xC0 == 0x80 -> more(1, b and 0x3F)
            b and 0xE0 == 0xC0 -> more(2, b and 0x1F)
            b and 0xF0 == 0xE0 -> more(3, b and 0x0F)
            else -> more(4, 0)
        }
    }

    /** One sentence, or null when the client closed the connection between sentences. */
    private fun readSentence(inp: InputStream): List<String>? {
        val words = mutableListOf<String>()
        while (true) {
            val len = try { readLength(inp) } catch (e: EOFException) { if (words.isEmpty()) return null else throw e }
            if (len == 0) return words
            val bytes = inp.readNBytes(len)
            if (bytes.size < len) throw EOFException()
            words += bytes.decodeToString()
        }
    }

    private fun writeLength(out: OutputStream, len: Int) {
        val (prefix, n) = when {
            len < 0x80 -> len to 1
            len < 0x4000 -> (len or 0x8000) to 2
            len < 0x200000 -> (len or 0xC00000) to 3
            len < 0x10000000 -> (len or 0xE0000000.toInt()) to 4
            else -> { out.write(0xF0); len to 4 }
        }
        for (i in n - 1 downTo 0) out.write((prefix ushr (8 * i)) and 0xFF)
    }

    private fun writeSentence(out: OutputStream, words: List<String>) {
        for (w in words) { val b = w.toByteArray(); writeLength(out, b.size); out.write(b); apiBytes.addAndGet(1, b.size + 1L) }
        out.write(0)
    }

    // ---- MNDP --------------------------------------------------------------------------------

    private fun mndpLoop(sock: DatagramSocket) {
        val buf = ByteArray(2048)
        while (!closed) {
            val p = DatagramPacket(buf, buf.size)
            runCatching { sock.receive(p) }.onFailure { return }
            if (p.length > 4) continue // only discovery requests; announcements (its own too) get no answer
            val reply = announcement()
            runCatching { sock.send(DatagramPacket(reply, reply.size, p.socketAddress)) }
        }
    }

    private fun announcement(): ByteArray = synchronized(this) {
        val bytes = ByteArrayOutputStream()
        val d = DataOutputStream(bytes)
        d.writeShort(0); d.writeShort(mndpSeq++ and 0xFFFF)
        fun tlv(type: Int, v: ByteArray) { d.writeShort(type); d.writeShort(v.size); d.write(v) }
        fun field(menu: String, key: String) = tables[menu]?.firstOrNull()?.get(key).orEmpty()
        val mac = tables["/interface"]?.firstOrNull { it["name"] == "bridge" }?.get("mac-address").orEmpty()
        val uptime = 3723
        tlv(1, mac.split(':').filter { it.isNotEmpty() }.map { it.toInt(16).toByte() }.toByteArray())
        tlv(5, field("/system/identity", "name").toByteArray())
        tlv(7, field("/system/resource", "version").toByteArray())
        tlv(8, "MikroTik".toByteArray())
        tlv(10, ByteArray(4) { (uptime ushr (8 * it)).toByte() })
        tlv(11, field("/system/license", "software-id").toByteArray())
        tlv(12, field("/system/resource", "board-name").toByteArray())
        tlv(14, byteArrayOf(0))
        tlv(16, "bridge".toByteArray())
        if (address.address.size == 4) tlv(17, address.address)
        bytes.toByteArray()
    }

    private fun daemon(name: String, body: () -> Unit) = Thread(body, name).apply { isDaemon = true; start() }

    companion object {
        val SINGLE = setOf("/system/identity", "/system/resource", "/system/routerboard", "/system/license",
            "/system/clock", "/system/device-mode", "/ip/dns", "/tool/romon", "/system/ntp/client", "/tool/mac-server",
            "/tool/mac-server/mac-winbox", "/ip/neighbor/discovery-settings", "/tool/bandwidth-server", "/ip/socks", "/ip/proxy",
            "/ip/upnp", "/ip/cloud", "/interface/l2tp-server/server")
        private val TEXT = setOf("source", "on-event", "comment") // free text: "yes"/"no" kept as typed
        private val YES_NO = mapOf("yes" to "true", "no" to "false")
        private val TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        private val STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmm")
        private const val BACKUP_MAGIC = 0x88ACA1B1.toInt() // a RouterOS backup's first bytes
        /** The menus `/export` writes, in the router's order; the keys it leaves out. */
        private val EXPORTED = listOf("/interface/bridge", "/ip/pool", "/ip/hotspot/user/profile", "/ip/dhcp-server", "/ip/hotspot",
            "/ip/address", "/ip/firewall/filter", "/ip/firewall/nat", "/system/identity", "/user")
        private val NOT_EXPORTED = setOf("password", "last-logged-in", "running", "dynamic", "invalid")
        private val HMS = DateTimeFormatter.ofPattern("HH:mm:ss")
        private val HMS_IN = DateTimeFormatter.ofPattern("H:mm:ss").withResolverStyle(ResolverStyle.STRICT)
        private val DATES = listOf(DateTimeFormatter.ISO_LOCAL_DATE, DateTimeFormatterBuilder().parseCaseInsensitive()
            .appendPattern("MMM/d/uuuu").toFormatter(Locale.ENGLISH).withResolverStyle(ResolverStyle.STRICT))
    }
}
