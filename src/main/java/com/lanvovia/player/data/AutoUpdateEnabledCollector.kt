/*
 * Turns each Preferences snapshot into the auto-update-enabled flag for the wrapped collector; a
 * missing key yields false.
 */
package com.lanvovia.player.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AutoUpdateEnabledCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
            collector.emit(value[SettingsStore.Keys.AUTO_UPDATE_ENABLED] ?: false)
    }
}
