/*
 * Answers whether a host lies on the IPv4 subnet of a wireless-looking interface, and joins a
 * network by writing WLAN profile XML to a temp file, importing it with netsh and then connecting.
 * profileXml builds the document through xmlEscape, and connect hands it to netsh.
 */
package com.obtelin.setup

import java.io.File
import java.net.InetAddress
import java.net.NetworkInterface
import java.nio.charset.Charset
import java.util.Collections
import java.util.concurrent.TimeUnit

/**
 * Windows Wi-Fi helpers built on the JDK and `netsh`: detects whether a host is reached over a
 * wireless interface and connects to an SSID by importing a temporary WLAN profile.
 */
object WindowsWifi {
    /**
     * Does [host] reach us over Wi-Fi? True when an up, non-loopback interface whose name or
     * display name looks wireless has an IPv4 address whose subnet covers [host].
     * Any failure yields false.
     */
    fun reachesViaWifi(host: String): Boolean = try {
        // Resolving an unknown name throws, and the outer catch turns that into false.
        val want = InetAddress.getByName(host).address
        Collections.list(NetworkInterface.getNetworkInterfaces())
            .filter { it.isUp && !it.isLoopback }
            .any { ni ->
                ni.interfaceAddresses.any { ia ->
                    val mine = ia.address.address; val bits = ia.networkPrefixLength.toInt()
                    mine.size == 4 && bits in 1..32 &&
                        (0 until bits).all { i -> ((mine[i / 8].toInt() shr (7 - i % 8)) and 1) == ((want[i / 8].toInt() shr (7 - i % 8)) and 1) }
                } && (wireless.containsMatchIn(ni.displayName ?: "") || wireless.containsMatchIn(ni.name ?: ""))
            }
    } catch (e: Throwable) { false }

    /**
     * & is replaced first so the entities added by later replacements are not escaped again: "<"
     * becomes &lt;, not &amp;lt;.
     */
    internal fun xmlEscape(v: String) = v
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&apos;")

    /** WLAN profile XML for WPA2-PSK (or an open SSID when [password] is null). */
    internal fun profileXml(ssid: String, password: String?): String {
        // The same escaped SSID serves as both profile name and SSID, which lets connect pass one
        // value for name= and ssid=.
        val s = xmlEscape(ssid)
        val sec = if (password == null)
            "<authEncryption><authentication>open</authentication><encryption>none</encryption><useOneX>false</useOneX></authEncryption>"
        else
            "<authEncryption><authentication>WPA2PSK</authentication><encryption>AES</encryption><useOneX>false</useOneX></authEncryption>" +
            "<sharedKey><keyType>passPhrase</keyType><protected>false</protected><keyMaterial>" + xmlEscape(password) + "</keyMaterial></sharedKey>"
        return "<?xml version=\"1.0\"?><WLANProfile xmlns=\"http://www.microsoft.com/networking/WLAN/profile/v1\">" +
            "<name>" + s + "</name><SSIDConfig><SSID><name>" + s + "</name></SSID></SSIDConfig>" +
            "<connectionType>ESS</connectionType><connectionMode>auto</connectionMode>" +
            "<MSM><security>" + sec + "</security></MSM></WLANProfile>"
    }

    private val wireless = Regex("wi-?fi|wireless|wlan|802\\.11", RegexOption.IGNORE_CASE)

    /** Run netsh (captured); returns its combined stdout/stderr, or "error" when it cannot run. */
    private fun netsh(vararg args: String): String = try {
        // Merging stderr into stdout lets connect scan error text as well.
        val p = ProcessBuilder(listOf("netsh") + args).redirectErrorStream(true).start()
        // Output is read in the CP850 OEM code page.
        val out = p.inputStream.bufferedReader(Charset.forName("CP850")).readText()
        // readText has already drained the output to its end; the wait result is ignored and out
        // is returned either way.
        p.waitFor(15, TimeUnit.SECONDS)
        out
    } catch (e: Throwable) { "error" }

    /**
     * Import a temp WLAN profile and connect to [ssid]. Returns true if netsh's output
     * mentions no error.
     */
    fun connect(ssid: String, password: String?): Boolean {
        // Deleted in finally, so the profile file is removed even when writing or netsh throws.
        val f = File.createTempFile("jpc-wlan-", ".xml")
        return try {
            f.writeText(profileXml(ssid, password), Charsets.UTF_8)
            // The import's output is not checked; only the connect output decides the result.
            netsh("wlan", "add", "profile", "filename=${f.absolutePath}", "user=current")
            val out = netsh("wlan", "connect", "name=$ssid", "ssid=$ssid")
            // Matches English or French error wording, ignoring case.
            !out.contains("error", true) && !out.contains("erreur", true)
        } finally { f.delete() }
    }
}
