package com.obtelin.setup

/**
 * A label and value pair whose state defaults to INFO.
 */
data class NetRow(val label: String, val value: String, val state: NetState = NetState.INFO)
