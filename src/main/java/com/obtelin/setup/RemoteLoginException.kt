package com.obtelin.setup

/** Échec de connexion à distance. */
class RemoteLoginException(message: String) : Exception(message)
