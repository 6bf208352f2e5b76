/*
 * Collects a TvBrand flow into a MutableState; each emitted brand replaces the stored one, so
 * composables reading that state see the change.
 */
package com.lanvovia.player.ui

import androidx.compose.runtime.MutableState

import com.lanvovia.player.data.TvBrand

import kotlinx.coroutines.flow.FlowCollector

internal class TvBrandCollector(
    private val tvBrand: MutableState<TvBrand>,
) : FlowCollector<TvBrand> {
    override suspend fun emit(value: TvBrand) {
        tvBrand.value = value
    }
}
