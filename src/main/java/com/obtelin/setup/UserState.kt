/*
 * Account states, each carrying a fixed French display label; OTHER is the catch-all.
 */
package com.obtelin.setup

enum class UserState(val label: String) { NEW("neuf"), RUNNING("en cours"), EXPIRED("expiré"), DISABLED("désactivé"), OTHER("compte") }
