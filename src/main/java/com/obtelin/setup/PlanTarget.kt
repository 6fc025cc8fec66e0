package com.obtelin.setup

/** Source du forfait = profil ****************************************************************/
/** Cible portant un profil : les forfaits sont des profils. */
data class PlanTarget(val profile: String, override val label: String) : Target
