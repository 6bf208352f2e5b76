package com.lanvovia.player.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Toggles the watchdog feature flag only.
 */
internal fun MutablePreferences.setTvWatchdogEnabled(enabled: Boolean) {
    // No other TV setting is read or changed here.
    this[SettingsStore.Keys.TV_WATCHDOG_ENABLED] = enabled
}
