/*
 * Two ways of counting a plan's time, each with a short label and a longer hint for display.
 */
package com.obtelin.setup

/** Mode de comptage **************************************************************************/
enum class PlanKind(val label: String, val hint: String) {
    ELAPSED(
        "Durée réelle",
        "Le compte à rebours part de la 1re connexion et continue même déconnecté (heures, jours, mois)",
    ),
    /**
     * fromProfile selects this mode whenever the router profile reports paused, whatever was
     * stored locally.
     */
    PAUSED(
        "Temps de connexion",
        "Seul le temps passé en ligne est décompté : à la déconnexion le temps est mis en pause",
    ),
}
