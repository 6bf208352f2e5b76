package com.lanvovia.player.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow

/**
 * Cold flow of the LG webOS client-key, trimmed. Empty string when missing.
 */
internal class LgWebosClientKeyFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String>) {
        // Whitespace is trimmed on read, so a stored key with padding still comes out clean.
        upstream.collect { prefs ->
            collector.emit(prefs[SettingsStore.Keys.LG_WEBOS_CLIENT_KEY]?.trim().orEmpty())
        }
    }
}
