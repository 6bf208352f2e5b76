package com.lanvovia.player.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Stored unchanged, so callers must normalize the keycode first.
 */
suspend fun MutablePreferences.setLgIpKeycodeEdit(normalized: String) {
    // A blank value clears the stored keycode
    if (normalized.isBlank()) {
        remove(SettingsStore.Keys.LG_IP_KEYCODE)
    } else {
        this[SettingsStore.Keys.LG_IP_KEYCODE] = normalized
    }
}
