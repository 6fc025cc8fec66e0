/*
 * Declares a four-value status enum, with no behaviour attached in this code.
 */
package com.obtelin.setup

enum class RState { OK, WARN, BAD, INFO }
