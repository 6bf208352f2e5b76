/*
 * Converts each snapshot through TouchWakeMode.fromKey, so a missing key gives AGGRESSIVE on the
 * touch variant and AUTO otherwise, while an unknown key gives AUTO.
 */
package com.lanvovia.player.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class TouchWakeModeFlowCollector(private val downstream: FlowCollector<TouchWakeMode>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(TouchWakeMode.fromKey(value[SettingsStore.Keys.TOUCH_WAKE_MODE]))
    }
}
