/*
 * Writes one address to both the API base and Supabase URL keys; the stored key changes only for
 * nonblank input.
 */
package com.lanvovia.player.data

import androidx.datastore.preferences.core.MutablePreferences

suspend fun MutablePreferences.setServerConfigEdit(normalized: String, supabaseKey: String) {
    this[SettingsStore.Keys.API_BASE] = normalized
    this[SettingsStore.Keys.SUPABASE_URL] = normalized
    // A blank key keeps the previously stored one
    if (supabaseKey.isNotBlank()) {
        // Whitespace is trimmed: " abc " is stored as "abc".
        this[SettingsStore.Keys.SUPABASE_KEY] = supabaseKey.trim()
    }
}
