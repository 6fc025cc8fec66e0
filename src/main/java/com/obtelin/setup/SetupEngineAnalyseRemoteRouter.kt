package com.obtelin.setup

import com.obtelin.ticket.data.setup.RouterAutoSetup

/** Audit complet du routeur connecté. */
internal suspend fun SetupEngine.analyseRemoteRouter(): RouterAutoSetup.Audit = RouterAutoSetup.audit(client)
