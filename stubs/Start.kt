/*
 * Starts the stand-ins on loopback, then the program: the README's start command runs this.
 */
package com.obtelin.stubs

fun main() {
    CloudStub(port = 8780)
    com.obtelin.setup.main()
}
