/*
 * Exposes the stored wake mode as a TouchWakeMode flow, and each collection wraps the preferences
 * source in a new TouchWakeModeFlowCollector.
 */
package com.lanvovia.player.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TouchWakeModeFlow(private val source: Flow<Preferences>) : Flow<TouchWakeMode> {
    override suspend fun collect(collector: FlowCollector<TouchWakeMode>) {
        source.collect(TouchWakeModeFlowCollector(collector))
    }
}
