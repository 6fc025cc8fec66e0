package com.obtelin.setup

/** Une liaison `/ip hotspot ip-binding` telle que RouterOS la rend. */
data class Binding(
    val id: String,
    val mac: String,
    val address: String,
    val type: BindType,
    val comment: String,
    val disabled: Boolean,
)
