/*
 * Value record of a path, an id and a description.
 */
package com.obtelin.setup

data class PathBlocker(val path: String, val id: String, val what: String)
