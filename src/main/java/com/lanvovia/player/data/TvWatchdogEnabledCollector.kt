/*
 * Maps each Preferences snapshot to the TV watchdog flag. Unlike the auto-update flags, a missing
 * key means enabled (true).
 */
package com.lanvovia.player.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class TvWatchdogEnabledCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
            collector.emit(value[SettingsStore.Keys.TV_WATCHDOG_ENABLED] ?: true)
    }
}
