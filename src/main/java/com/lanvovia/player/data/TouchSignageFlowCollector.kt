/*
 * Turns each preferences snapshot into one Boolean for the downstream collector, in the same
 * order.
 */
package com.lanvovia.player.data

import androidx.datastore.preferences.core.Preferences
import com.lanvovia.player.AppVariant
import kotlinx.coroutines.flow.FlowCollector

class TouchSignageFlowCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val explicit = value[SettingsStore.Keys.TOUCH_SIGNAGE_MODE]
        // A stored value, even false, wins, and only a missing key falls back to
        // AppVariant.isTouch().
        downstream.emit(explicit ?: AppVariant.isTouch())
    }
}
