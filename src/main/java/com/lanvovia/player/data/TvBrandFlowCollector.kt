/*
 * Maps each preferences snapshot to a TvBrand through TvBrand.fromKey, so a missing or
 * unrecognised value arrives as UNKNOWN.
 */
package com.lanvovia.player.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class TvBrandFlowCollector(private val downstream: FlowCollector<TvBrand>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(TvBrand.fromKey(value[SettingsStore.Keys.TV_BRAND]))
    }
}
