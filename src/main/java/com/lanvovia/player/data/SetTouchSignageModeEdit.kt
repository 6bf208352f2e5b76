/*
 * Turns touch signage mode on or off, replacing any stored value.
 */
package com.lanvovia.player.data

import androidx.datastore.preferences.core.MutablePreferences

suspend fun MutablePreferences.setTouchSignageModeEdit(enabled: Boolean) {
    this[SettingsStore.Keys.TOUCH_SIGNAGE_MODE] = enabled
}
