/*
 * Wraps ensureLive for Boolean callers; it never returns false itself.
 */
package com.obtelin.setup

/** Vérifie que la connexion au routeur est toujours active ; renvoie true si c'est le cas. */
internal suspend fun SetupEngine.ensureLiveOk(): Boolean {
    ensureLive()
    return true
}
