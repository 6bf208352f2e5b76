/*
 * Deletes the LG webOS client key, LG IP keycode and Samsung token from the preferences being
 * edited.
 */
package com.lanvovia.player.data

import androidx.datastore.preferences.core.MutablePreferences

suspend fun MutablePreferences.clearTvPairingCredentialsEdit() {
    remove(SettingsStore.Keys.LG_WEBOS_CLIENT_KEY)
    remove(SettingsStore.Keys.LG_IP_KEYCODE)
    remove(SettingsStore.Keys.SAMSUNG_TV_TOKEN)
}
