package com.obtelin.setup

/** SSH. */
internal suspend fun SetupEngine.probePortSsh(host: String): Boolean = portProbe(host, 22)
