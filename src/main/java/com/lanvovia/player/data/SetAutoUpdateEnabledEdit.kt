/*
 * Writes the auto-update on/off choice, replacing any value already stored.
 */
package com.lanvovia.player.data

import androidx.datastore.preferences.core.MutablePreferences

suspend fun MutablePreferences.setAutoUpdateEnabledEdit(enabled: Boolean) {
    this[SettingsStore.Keys.AUTO_UPDATE_ENABLED] = enabled
}
