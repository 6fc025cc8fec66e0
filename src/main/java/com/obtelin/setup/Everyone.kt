/*
 * Singleton Target whose label "Tout le monde" means everyone.
 */
package com.obtelin.setup

data object Everyone : Target {
    override val label = "Tout le monde"
}
