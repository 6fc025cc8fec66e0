/*
 * Immutable value holding the wizard's choices, with every field defaulted so ZoneSetup() alone is
 * valid.
 */
package com.obtelin.setup

/** Everything the wizard collected, in one bag. */
data class ZoneSetup(
    val portal: PortalDesign? = null,
    val plans: List<PlanDraft> = emptyList(),
    val currency: String = "CDF",
    val testVoucher: Boolean = true,
    /** Optional folder settings; [usesFolder] is true when they enable a folder and name one. */
    val folder: PortalSettings? = null,
    val remember: Boolean = true,
) {
    /**
     * The first check smart-casts folder to non-null; a null folder gives false.
     */
    val usesFolder: Boolean get() = folder?.useFolder == true && folder.folder != null
}
