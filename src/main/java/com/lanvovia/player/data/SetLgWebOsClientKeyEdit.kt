package com.lanvovia.player.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Stored as given; clearTvPairingCredentialsEdit also removes this client key.
 */
suspend fun MutablePreferences.setLgWebOsClientKeyEdit(normalized: String) {
    // A blank value clears the stored client key
    if (normalized.isBlank()) {
        remove(SettingsStore.Keys.LG_WEBOS_CLIENT_KEY)
    } else {
        this[SettingsStore.Keys.LG_WEBOS_CLIENT_KEY] = normalized
    }
}
