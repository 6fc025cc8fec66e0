/*
 * Calls ensureLive before fixClock and returns fixClock's text as the step result.
 */
package com.obtelin.setup

import com.obtelin.ticket.data.setup.RouterAutoSetup

/** Étape « Régler la date & l'heure ». */
internal suspend fun SetupEngine.runFixClock(o: RouterAutoSetup.Options): String {
    ensureLive()
    return fixClock(o.timezone)
}
