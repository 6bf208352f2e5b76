/*
 * Exposes the TV watchdog flag as a Flow<Boolean>. Collecting it collects the upstream preferences
 * through TvWatchdogEnabledCollector, so each snapshot gives one value.
 */
package com.lanvovia.player.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TvWatchdogEnabledFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(TvWatchdogEnabledCollector(collector))
    }
}
