/*
 * Lists the browsable RouterOS menus. Each constant pairs a display label with a slash-separated
 * menu path and the ordered property names to show as columns. The order of declaration is the
 * ordinal order, so entries() returns them in this sequence.
 */
package com.obtelin.setup

/** Une entrée du **menu** : libellé, chemin RouterOS (`/ip/firewall/filter`) et colonnes affichées. */
enum class ExplorerMenu(val label: String, val path: String, val columns: List<String>) {
    /**
     * Column names are RouterOS property keys given verbatim, and the label is used only for
     * display.
     */
    INTERFACES("Interfaces", "/interface", listOf("name", "type", "running", "disabled", "mac-address", "comment")),
    BRIDGE_PORTS("Ponts — ports", "/interface/bridge/port", listOf("interface", "bridge", "disabled", "comment")),
    /**
     * The column sets differ by menu: some include flags such as dynamic or disabled, while
     * others, like DHCP_LEASES, have neither.
     */
    ADDRESSES("Adresses IP", "/ip/address", listOf("address", "interface", "network", "dynamic", "disabled", "comment")),
    ROUTES("Routes", "/ip/route", listOf("dst-address", "gateway", "distance", "active", "comment")),
    DHCP_CLIENT("Client DHCP (WAN)", "/ip/dhcp-client", listOf("interface", "status", "address", "gateway", "disabled")),
    DHCP_LEASES("Baux DHCP", "/ip/dhcp-server/lease",
        listOf("address", "mac-address", "host-name", "status", "server")),
    ARP("Voisins (ARP)", "/ip/arp", listOf("address", "mac-address", "interface", "dynamic")),
    NEIGHBORS("Équipements MikroTik voisins", "/ip/neighbor",
        listOf("address", "identity", "board", "version", "interface", "mac-address")),
    HOTSPOT_ACTIVE("Hotspot — connectés", "/ip/hotspot/active",
        listOf("user", "address", "mac-address", "uptime", "bytes-in", "bytes-out")),
    HOTSPOT_USERS("Hotspot — jetons", "/ip/hotspot/user", listOf("name", "profile", "limit-uptime", "uptime", "comment", "disabled")),
    HOTSPOT_BINDINGS("Hotspot — liaisons IP", "/ip/hotspot/ip-binding", listOf("mac-address", "address", "type", "comment")),
    /**
     * WIRELESS and WIFI7 point to two separate menus, /interface/wireless and /interface/wifi, and
     * both are always listed.
     */
    WIRELESS("Wi-Fi (radios)", "/interface/wireless", listOf("name", "mode", "ssid", "band", "frequency", "disabled")),
    WIRELESS_REG("Wi-Fi — clients associés", "/interface/wireless/registration-table",
        listOf("interface", "mac-address", "signal-strength", "tx-rate", "rx-rate", "uptime")),
    /**
     * Unlike the other entries, these columns use dotted keys such as configuration.mode, each
     * kept as a single string.
     */
    WIFI7("Wi-Fi (wifi v7)", "/interface/wifi", listOf("name", "configuration.mode", "configuration.ssid", "disabled")),
    FIREWALL("Pare-feu — filtre", "/ip/firewall/filter",
        listOf("chain", "action", "protocol", "dst-port", "in-interface", "comment", "disabled")),
    NAT("Pare-feu — NAT", "/ip/firewall/nat", listOf("chain", "action", "out-interface", "to-addresses", "comment", "disabled")),
    QUEUES("Files d'attente (débit)", "/queue/simple", listOf("name", "target", "max-limit", "comment", "disabled")),
    SERVICES("Services", "/ip/service", listOf("name", "port", "address", "disabled")),
    USERS("Utilisateurs admin", "/user", listOf("name", "group", "address", "last-logged-in")),
    SCHEDULER("Planificateur", "/system/scheduler", listOf("name", "interval", "next-run", "disabled", "comment")),
    FILES("Fichiers", "/file", listOf("name", "type", "size", "creation-time")),
    LOG("Journal", "/log", listOf("time", "topics", "message")),
}
