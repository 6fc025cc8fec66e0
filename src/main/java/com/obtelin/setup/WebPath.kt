/*
 * Three choices, AUTO, LOCAL or REMOTE; the enum itself attaches no behaviour.
 */
package com.obtelin.setup

enum class WebPath { AUTO, LOCAL, REMOTE }
