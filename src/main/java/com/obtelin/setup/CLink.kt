/*
 * Connects two node identifiers through a named port, with an optional DeviceAccess that may be
 * null.
 */
package com.obtelin.setup

data class CLink(val from: String, val to: String, val port: String, val access: DeviceAccess?)
