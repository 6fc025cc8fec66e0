/*
 * Singleton selector covering everything, the one Who variant with an empty key.
 */
package com.obtelin.setup

data object WhoAll : Who { override val key = "" }
