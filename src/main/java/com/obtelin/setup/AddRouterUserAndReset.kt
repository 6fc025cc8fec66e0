/*
 * Adds a router user through addRouterUser, then empties the name and note fields and refills the
 * password field with Passwords.generate(12).
 */
package com.obtelin.setup

import androidx.compose.runtime.MutableState

internal suspend fun addRouterUserAndReset(
    engine: SetupEngine,
    name: String,
    password: String,
    role: RouterRole,
    address: String,
    note: String,
    addName: MutableState<String>,
    addNote: MutableState<String>,
    addPw: MutableState<String>,
): String {
    val result = engine.addRouterUser(name, password, role, address, note)
    // The fields reset only after addRouterUser returns, so if it throws, the form keeps its
    // input.
    addName.value = ""
    addNote.value = ""
    addPw.value = Passwords.generate(12)
    return result
}
