package com.obtelin.setup

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Bascule du portail : coché, charge PortalDesign dans zone.portal ;
// décoché, le remet à null.
@Composable
internal fun PortalToggleRow(zone: MutableState<ZoneSetup>) = Toggle(
    "Installer ce portail pendant la mise en service", "Déposé dans le dossier de pages du hotspot (SFTP)",
    zone.value.portal != null,
    onCheckedChange = { zone.value = zone.value.copy(portal = if (it) PortalDesign.load() else null) },
)
