/*
 * Four node categories: router, port, equipment and clients, in ordinal order.
 */
package com.obtelin.setup

enum class NodeKind { ROUTER, PORT, EQUIPMENT, CLIENTS }
