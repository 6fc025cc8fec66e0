package com.obtelin.setup

/**
 * Levée quand l'opération demande un compte administrateur ; [account] désigne le compte concerné.
 */
class NeedAdminException(val account: String, message: String) : Exception(message)
