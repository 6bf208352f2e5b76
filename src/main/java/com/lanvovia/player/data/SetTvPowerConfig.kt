package com.lanvovia.player.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Writes the TV MAC, brand, IP and LG keycode in a single DataStore edit.
 * A blank MAC or IP clears its key. The [brand] storage key is always written.
 *
 * [lgIpKeycode] is only touched when a non-null value is passed; `null`
 * leaves the stored keycode as it is.
 */
internal fun MutablePreferences.setTvPowerConfig(
    macAddress: String,
    brand: TvBrand,
    tvIp: String,
    lgIpKeycode: String?,
) {
    // A blank MAC removes the key instead of storing an empty string, so readers see it as
    // missing.
    if (macAddress.isBlank()) {
        remove(SettingsStore.Keys.TV_MAC_ADDRESS)
    } else {
        this[SettingsStore.Keys.TV_MAC_ADDRESS] = macAddress
    }
    // Unlike MAC and IP, the brand has no clear path and is written on every call.
    this[SettingsStore.Keys.TV_BRAND] = brand.storageKey
    // Blank IP removes the stored TV_IP.
    if (tvIp.isBlank()) {
        remove(SettingsStore.Keys.TV_IP)
    } else {
        this[SettingsStore.Keys.TV_IP] = tvIp
    }
    // null = leave whatever keycode was stored alone.
    lgIpKeycode?.let { normalizedKeycode ->
        val trimmed = normalizedKeycode.trim().uppercase()
        // Whitespace-only input becomes empty after trimming, so "  " clears the keycode rather
        // than storing it.
        if (trimmed.isBlank()) {
            remove(SettingsStore.Keys.LG_IP_KEYCODE)
        } else {
            this[SettingsStore.Keys.LG_IP_KEYCODE] = trimmed
        }
    }
}
