/*
 * Builds one TvPowerConfig from each Preferences snapshot and hands it to the wrapped collector,
 * in the order the snapshots arrive.
 */
package com.lanvovia.player.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class TvPowerConfigCollector(private val collector: FlowCollector<TvPowerConfig>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
            // The brand comes from TvBrand.fromKey, which gets the raw key and may get null. Every
            // string field is trimmed, and it becomes empty when its key is missing.
            val config = TvPowerConfig(
                TvBrand.fromKey(value[SettingsStore.Keys.TV_BRAND]),
                value[SettingsStore.Keys.TV_IP]?.trim() ?: "",
                value[SettingsStore.Keys.TV_MAC_ADDRESS]?.trim() ?: "",
                value[SettingsStore.Keys.LG_WEBOS_CLIENT_KEY]?.trim() ?: "",
                value[SettingsStore.Keys.LG_IP_KEYCODE]?.trim() ?: "",
                value[SettingsStore.Keys.SAMSUNG_TV_TOKEN]?.trim() ?: "",
            )
            collector.emit(config)
    }
}
