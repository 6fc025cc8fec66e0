package com.obtelin.setup

/** Forgets the router's LAN entry in the fleet store. */
internal fun forgetRouterLan(r: FleetRouter): Result<Unit> = FleetStore.forgetLan(r.id)
