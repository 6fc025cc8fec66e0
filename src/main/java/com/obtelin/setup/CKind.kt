/*
 * Names the kinds of node a CNode can be, from router down to client.
 */
package com.obtelin.setup

enum class CKind { ROUTER, PORT, EQUIPMENT, GROUP, CLIENT }
