/*
 * Exposes the stored TV MAC address text as a String flow, and each collection wraps the source in
 * a new TvMacAddressFlowCollector.
 */
package com.lanvovia.player.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TvMacAddressFlow(private val source: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(TvMacAddressFlowCollector(collector))
    }
}
