/*
 * Abstraction in which callers write or read whole files by path as byte arrays, suspending until
 * done.
 */
package com.obtelin.setup

/** Transport de fichiers : écriture et lecture d'un fichier par son chemin.
 * `binary` est vrai si le transport préserve les octets tels quels. */
interface FileTransport {
    val name: String
    val binary: Boolean
    suspend fun put(path: String, bytes: ByteArray)
    suspend fun get(path: String): ByteArray
}
