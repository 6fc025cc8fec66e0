package com.obtelin.setup

/**
 * Caches the loaded fleet list for the account's last e-mail.
 */
class SaveFleetAction(private val account: CloudAccount, private val list: List<FleetRouter>) { suspend operator fun invoke() { FleetStore.save(account.lastEmail, list) } }
