/*
 * Exposes the touch-signage setting as a Boolean flow by wrapping each collection of the
 * preferences source in a new TouchSignageFlowCollector.
 */
package com.lanvovia.player.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TouchSignageFlow(private val source: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(TouchSignageFlowCollector(collector))
    }
}
