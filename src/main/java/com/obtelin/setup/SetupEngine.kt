/*
 * Pure helpers for router setup that build RouterOS script text and read back its output or
 * readings, with no I/O of their own. The login probe functions work as a chain: loginProbeScript
 * prints G= and P= lines, parseLoginProbe turns them into a group and its active rights, and
 * apiPolicyFix widens those rights with api. internetVerdict turns separately gathered link,
 * client, route and reachability states into one InternetCheck, testing causes in a fixed order.
 * speedTaskScript builds a scheduler script that finds, disables and removes itself by the
 * SPEED_TASK name.
 */
package com.obtelin.setup

/** Les bits/s d'un débit lu côté RouterOS (`1944837368bps`, `7.9Gbps`…) → Double. */
fun parseBits(v: String): Double? {
    val s = v.trim().lowercase()
    // Only the leading digits and dots form the number, so "7.9Gbps" is lowercased to "7.9gbps",
    // read as 7.9 and scaled to 7.9e9. A value starting with a letter or a sign yields null.
    val num = s.takeWhile { it.isDigit() || it == '.' }.toDoubleOrNull() ?: return null
    return when {
        // Suffixes are matched on the lowercased text, so any casing works. An unknown or missing
        // suffix keeps the number as plain bits/s.
        s.endsWith("gbps") -> num * 1_000_000_000
        s.endsWith("mbps") -> num * 1_000_000
        s.endsWith("kbps") -> num * 1_000
        else -> num
    }
}

/**
 * Débit plateau d'un test burst : moyenne des 5 meilleurs échantillons positifs,
 * pas de la moyenne globale. Null si aucun échantillon positif.
 */
fun sustainedPeak(samples: List<Double>): Double? {
    // Zeros and negatives are dropped before ranking. For example, [0, 10, 50, 40, 30, 20, 60]
    // keeps 60, 50, 40, 30 and 20 and returns 40.0.
    val peak = samples.filter { it > 0 }.sortedDescending().take(5)
    return if (peak.isNotEmpty()) peak.average() else null
}

/** Vrai si l'erreur est un refus d'identifiants par le routeur. */
fun isLoginRefusal(t: Throwable): Boolean {
    val m = t.message.orEmpty()
    // Matching ignores case, and a null message becomes empty, which matches neither phrase.
    return m.contains("invalid user name or password", true) || m.contains("cannot log in", true)
}

/**
 * Backslashes are escaped first so that the backslashes added for quotes and dollars are not
 * doubled again. This lets a name sit inside a RouterOS double-quoted string without ending it or
 * being expanded as a variable.
 */
private fun rosQuote(v: String): String =
    v.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$")

/** Script qui affiche le groupe de l'utilisateur (`G=`) et les droits de ce groupe (`P=`). */
fun loginProbeScript(user: String): String {
    val u = rosQuote(user)
    // The group is read from the user record. That group's policy is then turned into text with
    // :tostr, so it prints on a single P= line.
    return ":local g [/user get [find name=\"$u\"] group]; :put (\"G=\" . \$g); :put (\"P=\" . [:tostr [/user group get [find name=\$g] policy]])"
}

/** Lit la sortie de [loginProbeScript] : nom du groupe et droits actifs (les « ! » niés sont ignorés). */
fun parseLoginProbe(out: String): Pair<String, Set<String>> {
    val lines = out.lines().map { it.trim() }
    // A missing G= line gives an empty group name.
    val g = lines.firstOrNull { it.startsWith("G=") }?.removePrefix("G=")?.trim() ?: ""
    // A missing P= line yields an empty set. The text is split on commas, semicolons or spaces, so
    // "read,!write api" gives {read, api}.
    val p = (lines.firstOrNull { it.startsWith("P=") }?.removePrefix("P=") ?: "")
        .split(',', ';', ' ')
        .map { it.trim() }
        .filter { it.isNotEmpty() && !it.startsWith("!") }
        .toSet()
    return g to p
}

/** Script qui ajoute le droit `api` au groupe, en gardant ses droits actuels. */
fun apiPolicyFix(group: String, policies: Set<String>): String =
    "/user group set [find name=\"${rosQuote(group)}\"] policy=\"${(policies + "api").sorted().joinToString(",")}\""

/** Vrai si la chaîne a la forme d'une adresse IPv4 (a.b.c.d). */
internal fun isIp(s: String): Boolean = Regex("""^\d{1,3}(\.\d{1,3}){3}$""").matches(s)

/**
 * Verdict à partir d'états indépendants : on donne la première cause trouvée, de la plus
 * physique (câble) à la plus lointaine (modem / fournisseur).
 */
fun internetVerdict(
    wan: String,
    linkUp: Boolean?,
    pppoeName: String?,
    pppoeRunning: Boolean,
    dhcpStatus: String?,
    dhcpAddress: String?,
    gateway: String?,
    hasDefaultRoute: Boolean,
    gatewayReachable: Boolean?,
    internetReachable: Boolean,
    dnsWorks: Boolean
): InternetCheck {
    // PPPoE wins over DHCP when both are given, and a blank DHCP address is left out of the label.
    val mode = when {
        pppoeName != null -> "$wan · PPPoE"
        dhcpStatus != null -> "$wan · DHCP" + (dhcpAddress?.takeIf { it.isNotBlank() }?.let { " $it" } ?: "")
        else -> wan
    }
    val path = mode + (gateway?.let { " · passerelle $it" } ?: "")

    // Internet + DNS passent : tout va bien, on le dit (avec les deux tests).
    if (internetReachable) {
        // Success depends only on internetReachable. When it is true, every link, client and route
        // state is ignored and only dnsWorks changes the message.
        return if (dnsWorks) InternetCheck(true, "Internet OK ($path) · DNS OK")
        else InternetCheck(true, "Internet joignable ($path) mais les noms ne se résolvent pas : vérifiez IP → DNS (serveurs 1.1.1.1, 8.8.8.8).")
    }

    val gw = gateway

    // Branches are tested top to bottom, so only the first failing layer is reported. A null
    // linkUp or gatewayReachable never matches its branch and falls through to the later checks.
    return when {
        // linkUp=false = câble débranché du port WAN. NULL (état inconnu) n'est pas un câble débranché.
        linkUp == false ->
            InternetCheck(false,
                "Aucun câble détecté sur le port Internet $wan : branchez le câble du modem / de la box sur $wan " +
                    "(port 1) et vérifiez que le modem est allumé.",
                retryable = true)

        // Le client (PPPoE / DHCP du WAN) ne se lève pas : problème de connexion fournisseur.
        pppoeName != null && !pppoeRunning ->
            InternetCheck(false,
                "La connexion PPPoE « $pppoeName » ne monte pas : identifiant ou mot de passe du fournisseur refusé, ou modem pas en mode bridge.",
                retryable = true)
        // DHCP is judged only when no PPPoE name is set, and any status text other than "bound"
        // counts as a failure.
        pppoeName == null && dhcpStatus != null && dhcpStatus != "bound" ->
            InternetCheck(false,
                "Le modem ne donne pas d'adresse au routeur sur $wan (DHCP : $dhcpStatus). " +
                    "Vérifiez que le câble part bien d'un port LAN du modem et que le modem a son DHCP actif ; sinon passez en IP fixe ou PPPoE.",
                retryable = true)

        // Le routeur n'a aucune route par défaut active.
        !hasDefaultRoute ->
            InternetCheck(false, "Le routeur n'a pas de route vers Internet (aucune passerelle par défaut active) : configurez l'accès Internet (DHCP, IP fixe ou PPPoE) à l'étape Internet.")

        // La passerelle ne répond pas ; on ne l'affirme que si elle a réellement été testée
        // ([gatewayReachable] false, et non null).
        gatewayReachable == false ->
            InternetCheck(false,
                "La passerelle $gw ne répond pas ($path) : le modem/la box est injoignable — câble, port ou adresse IP fixe incorrecte.",
                retryable = true)

        // Passerelle OK (ou non testée) mais pas d'Internet au-delà : c'est le modem/abonnement.
        else ->
            InternetCheck(false,
                "Le routeur atteint son modem ($path) mais pas Internet : le modem / l'abonnement du fournisseur n'a pas Internet " +
                    "(crédit, panne, antenne). Testez en branchant un PC directement sur le modem.",
                retryable = true)
    }
}

/**
 * speedTaskScript uses this name to find its own scheduler entry.
 */
const val SPEED_TASK = "jpc-setup-speed" // nom de la tâche planifiée, qui se supprime elle-même

/**
 * Script de la tâche planifiée de mesure : elle se désactive, lance 3 téléchargements
 * Cloudflare en parallèle (`:execute`), puis se supprime.
 * v7 = 60 Mo en HTTPS limités à 12 s, v6 = 8 Mo en HTTP.
 */
fun speedTaskScript(v7: Boolean = true): String {
    // The entry is selected by SPEED_TASK name, so a task created under another name would neither
    // disable nor remove itself.
    val self = "[find name=\"$SPEED_TASK\"]"
    // The quotes are escaped because the fetch command is nested inside the double-quoted :execute
    // script argument.
    val fetch = if (v7) {
        "/tool fetch url=\\\"https://speed.cloudflare.com/__down?bytes=60000000\\\" keep-result=no check-certificate=no duration=12s"
    } else {
        "/tool fetch url=\\\"http://speed.cloudflare.com/__down?bytes=8000000\\\" keep-result=no"
    }
    // Disabling comes first so the task does not fire again while the downloads run. Because
    // :execute starts each fetch in the background, the loop does not wait before the remove step.
    return "/system scheduler disable $self; :for i from=1 to=3 do={ :execute script=\"$fetch\" }; /system scheduler remove $self"
}
