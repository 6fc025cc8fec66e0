package com.obtelin.setup

/** Sondes TCP des ports du routeur. */

/** API MikroTik (en clair). */
internal suspend fun SetupEngine.probePortApi(host: String): Boolean = portProbe(host, 8728)
