package com.obtelin.setup

/** API MikroTik chiffrée. */
internal suspend fun SetupEngine.probePortSsl(host: String): Boolean = portProbe(host, 8729)
