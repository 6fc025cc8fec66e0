/*
 * Account selector whose key prefixes "acc:" to the name, so "bob" gives "acc:bob".
 */
package com.obtelin.setup

data class WhoAccount(val name: String) : Who { override val key = "acc:$name" }
