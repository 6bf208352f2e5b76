/*
 * Stores the touch wake mode by its storageKey rather than as the enum value itself.
 */
package com.lanvovia.player.data

import androidx.datastore.preferences.core.MutablePreferences

suspend fun MutablePreferences.setTouchWakeModeEdit(mode: TouchWakeMode) {
    this[SettingsStore.Keys.TOUCH_WAKE_MODE] = mode.storageKey
}
