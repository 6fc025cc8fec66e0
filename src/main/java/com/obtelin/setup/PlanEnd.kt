/*
 * Two choices for a ticket once its plan period ends: delete it, or keep it blocked.
 */
package com.obtelin.setup

/** Fin de période *****************************************************************************/
enum class PlanEnd(val label: String) {
    REMOVE("Supprimer le ticket"),
    NOTICE("Garder bloqué (historique)"),
}
