/*
 * Exposes the stored TV brand as a TvBrand flow, and each collection wraps the preferences source
 * in a new TvBrandFlowCollector.
 */
package com.lanvovia.player.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TvBrandFlow(private val source: Flow<Preferences>) : Flow<TvBrand> {
    override suspend fun collect(collector: FlowCollector<TvBrand>) {
        source.collect(TvBrandFlowCollector(collector))
    }
}
