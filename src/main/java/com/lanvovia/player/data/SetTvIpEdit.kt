package com.lanvovia.player.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * clearTvPairingCredentialsEdit leaves this key; a blank value removes it.
 */
suspend fun MutablePreferences.setTvIpEdit(normalized: String) {
    // A blank value clears the stored address
    if (normalized.isBlank()) {
        remove(SettingsStore.Keys.TV_IP)
    } else {
        this[SettingsStore.Keys.TV_IP] = normalized
    }
}
