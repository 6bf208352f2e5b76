package com.lanvovia.player.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow

/**
 * Cold flow of the user-configured LG IP-control keycode, trimmed.
 * Returns `""` if missing.
 */
internal class LgIpKeycodeFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String>) {
        // This only trims. Uppercasing happens when the value is written through setTvPowerConfig.
        upstream.collect { prefs ->
            collector.emit(prefs[SettingsStore.Keys.LG_IP_KEYCODE]?.trim().orEmpty())
        }
    }
}
