package com.obtelin.setup

/** Interface web HTTP. */
internal suspend fun SetupEngine.probePortWeb(host: String): Boolean = portProbe(host, 80)
