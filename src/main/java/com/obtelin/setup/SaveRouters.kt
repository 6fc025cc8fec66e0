package com.obtelin.setup

/** Writes the account's router list to the fleet store. */
internal fun saveRouters(email: String, routers: List<FleetRouter>) { FleetStore.save(email, routers) }
