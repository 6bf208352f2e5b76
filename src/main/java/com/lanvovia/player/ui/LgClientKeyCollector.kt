/*
 * Copies every String a collected flow emits into a Compose MutableState, so each emission
 * overwrites the previous value.
 */
package com.lanvovia.player.ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

internal class LgClientKeyCollector(
    private val lgClientKey: MutableState<String>,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        lgClientKey.value = value
    }
}
