/*
 * Wraps an account name as a Target labelled "compte" plus the name.
 */
package com.obtelin.setup

private data class AccountTarget(val name: String) : Target { override val label = "compte $name" }
