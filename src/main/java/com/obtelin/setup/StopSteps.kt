package com.obtelin.setup

// Sentinelle : une étape critique a échoué → configuration ARRÊTÉE.
internal class StopSteps(msg: String) : Exception(msg)
