package com.obtelin.setup

/** Protocole Winbox MikroTik. */
internal suspend fun SetupEngine.probePortWb(host: String): Boolean = portProbe(host, 8291)
