/*
 * Immutable record of one RoMON neighbor, including its hop count and cost.
 */
package com.obtelin.setup

data class RomonNeighbor(
    val address: String,
    val identity: String,
    val board: String,
    val version: String,
    val hops: Int,
    val cost: Int,
)
