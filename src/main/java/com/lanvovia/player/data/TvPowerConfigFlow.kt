package com.lanvovia.player.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Mapea las preferencias a [TvPowerConfig]. Las cadenas vienen trimmeadas y, si faltan,
 * quedan vacías.
 */
class TvPowerConfigFlow(private val upstream: Flow<Preferences>) : Flow<TvPowerConfig> {
    override suspend fun collect(collector: FlowCollector<TvPowerConfig>) {
        upstream.collect(TvPowerConfigCollector(collector))
    }
}
