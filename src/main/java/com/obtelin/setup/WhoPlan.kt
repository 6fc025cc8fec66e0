/*
 * Plan selector keyed "plan:" plus profile, kept apart from same-named account keys.
 */
package com.obtelin.setup

data class WhoPlan(val profile: String) : Who { override val key = "plan:$profile" }
