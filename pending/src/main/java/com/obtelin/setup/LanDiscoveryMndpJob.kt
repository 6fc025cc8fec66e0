package com.obtelin.setup

import com.obtelin.ticket.platform.MndpDevice
import com.obtelin.ticket.platform.discoverMndp

/** MNDP で見つかった機器。失敗時は空リスト。 */
private suspend fun mndpJob(): List<MndpDevice> = runCatching { discoverMndp(4000) }.getOrDefault(emptyList())
