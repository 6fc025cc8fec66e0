/*
 * The account's fleet service: the cloud calls behind the fleet screens.
 */
package com.obtelin.setup

/** Service de flotte du compte cloud. */
class FleetService(val account: CloudAccount)

/** Le routeur tel qu'on le joint à distance. */
internal fun effective(r: FleetRouter): FleetRouter = r
