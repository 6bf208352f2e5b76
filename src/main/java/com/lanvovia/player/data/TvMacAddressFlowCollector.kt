/*
 * Emits the stored address for each snapshot and never emits null: a missing key becomes an empty
 * string, and surrounding spaces are removed.
 */
package com.lanvovia.player.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class TvMacAddressFlowCollector(private val downstream: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[SettingsStore.Keys.TV_MAC_ADDRESS].orEmpty().trim())
    }
}
