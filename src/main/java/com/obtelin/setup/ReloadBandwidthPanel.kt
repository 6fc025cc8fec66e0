package com.obtelin.setup

import androidx.compose.runtime.MutableState

// ReloadBandwidthPanel.kt — (Re)charge les profils HS et les queues.
internal suspend fun reloadBandwidthPanel(
    engine: SetupEngine,
    profiles: MutableState<List<HsProfile>>,
    queues: MutableState<List<QueueRow>>,
) = bandwidthPanelReload(engine, profiles, queues)
