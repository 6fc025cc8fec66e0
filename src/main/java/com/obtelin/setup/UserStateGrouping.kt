/*
 * Wraps a user iterable as a stdlib Grouping keyed by state, for eachCount or fold.
 */
package com.obtelin.setup

/** Regroupe les utilisateurs par état via `Grouping`. */
class UserStateGrouping(private val source: Iterable<HsUser>) : Grouping<HsUser, UserState> {
    override fun sourceIterator() = source.iterator()
    override fun keyOf(element: HsUser) = element.state
}
