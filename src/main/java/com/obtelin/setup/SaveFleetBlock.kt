/*
 * Saves the given fleet list to FleetStore, keyed by the account's lastEmail.
 */
package com.obtelin.setup

/** Persist the just-seen fleet for this account. */
class SaveFleetBlock(private val account: CloudAccount, private val list: List<FleetRouter>) {
    suspend fun run() = FleetStore.save(account.lastEmail, list)
}
