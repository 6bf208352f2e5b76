/*
 * Writes each String emitted by a collected flow into the given MutableState, so only the latest
 * value is kept.
 */
package com.lanvovia.player.ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

internal class LgIpKeycodeCollector(
    private val lgIpKeycode: MutableState<String>,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        lgIpKeycode.value = value
    }
}
