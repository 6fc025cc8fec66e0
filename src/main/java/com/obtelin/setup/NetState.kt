/*
 * Four status values; declaration order fixes each ordinal and the values() order.
 */
package com.obtelin.setup

enum class NetState { OK, WARN, BAD, INFO }
