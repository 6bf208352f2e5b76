package com.lanvovia.player.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Stored as given; clearTvPairingCredentialsEdit also removes this token.
 */
suspend fun MutablePreferences.setSamsungTvTokenEdit(normalized: String) {
    // A blank value clears the stored token
    if (normalized.isBlank()) {
        remove(SettingsStore.Keys.SAMSUNG_TV_TOKEN)
    } else {
        this[SettingsStore.Keys.SAMSUNG_TV_TOKEN] = normalized
    }
}
