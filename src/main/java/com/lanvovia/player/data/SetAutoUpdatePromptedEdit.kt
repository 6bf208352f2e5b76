/*
 * Sets the auto-update prompted flag to true; this edit takes no argument.
 */
package com.lanvovia.player.data

import androidx.datastore.preferences.core.MutablePreferences

suspend fun MutablePreferences.setAutoUpdatePromptedEdit() {
    this[SettingsStore.Keys.AUTO_UPDATE_PROMPTED] = true
}
