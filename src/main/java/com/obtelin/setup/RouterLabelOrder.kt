/*
 * Sorts fleet routers alphabetically by label, ignoring letter case.
 */
package com.obtelin.setup

internal val routerLabelOrder =
    compareBy<FleetRouter> { it.label.lowercase() }
