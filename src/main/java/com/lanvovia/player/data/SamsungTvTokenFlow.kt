package com.lanvovia.player.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow

/**
 * Cold flow of the Samsung TV auth token. Emits the stored
 * token trimmed; empty string when missing.
 */
internal class SamsungTvTokenFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String>) {
        // A new value goes out for each Preferences emission, even when the token itself has not
        // changed.
        upstream.collect { prefs ->
            collector.emit(prefs[SettingsStore.Keys.SAMSUNG_TV_TOKEN]?.trim().orEmpty())
        }
    }
}
