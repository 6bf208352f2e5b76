package com.lanvovia.player.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow

/**
 * Cold flow of the user-configured TV IP, trimmed, normalized to an
 * empty string when the key is missing.
 */
internal class TvIpFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String>) {
        // This emits on every upstream Preferences change, including changes to unrelated keys, so
        // the same IP can repeat.
        upstream.collect { prefs ->
            collector.emit(prefs[SettingsStore.Keys.TV_IP]?.trim().orEmpty())
        }
    }
}
