/*
 * Private value holder: icon, title and hint tied to an Int tab.
 */
package com.obtelin.setup

internal data class NavItem(val icon: String, val title: String, val hint: String, val tab: Int)
