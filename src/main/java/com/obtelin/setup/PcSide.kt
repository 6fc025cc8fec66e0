package com.obtelin.setup

/** Côté réseau du poste par rapport au routeur. */
enum class PcSide { LAN_CABLE, ROUTER_WIFI, INTERNET_SIDE, UNKNOWN }
