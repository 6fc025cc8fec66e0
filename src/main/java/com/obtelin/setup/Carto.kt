package com.obtelin.setup

/** Cartographie 2D du réseau. */

data class Carto(
    val nodes: List<CNode>,
    val links: List<CLink>,
    val boxes: List<CBox>,
    val width: Float,
    val height: Float,
)
