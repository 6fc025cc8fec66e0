/*
 * Wraps an account name as a Target labelled "compte" plus the name.
 */
package com.obtelin.setup

data class AccountTarget(val name: String) : Target { override val label = "compte $name" }
