/*
 * Checks the session is live, then applies the zone's plans and returns applyPlans' text.
 */
package com.obtelin.setup

internal suspend fun SetupEngine.applyZonePlans(extras: SetupEngine.Extras): String {
        ensureLive()
        return applyPlans(extras.zone)
}
