/*
 * Starts the stand-ins on loopback, then the program: the README's start command runs this.
 */
package com.obtelin.stubs

fun main() {
    CloudStub(cloudDataCopy(), 8780)
    RouterStub("127.0.0.1", 8728)
    UpdateStub(8790)
    com.obtelin.setup.main()
}
