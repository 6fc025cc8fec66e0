/*
 * Returns the enable result of the engine's consumption panel service.
 */
package com.obtelin.setup

/**
 * Active le service de consommation et retourne la chaîne renvoyée par `enable`.
 */
suspend fun enableConsumption(engine: SetupEngine): String {
    return engine.consoPanelSvc().enable()
}
