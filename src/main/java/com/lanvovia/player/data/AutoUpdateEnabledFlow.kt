package com.lanvovia.player.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Indica si la actualización automática está activada (por defecto, no). */
class AutoUpdateEnabledFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(AutoUpdateEnabledCollector(collector))
    }
}
