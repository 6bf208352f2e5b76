/*
 * Collects a String flow by assigning each emission to a MutableState, so Compose readers see the
 * newest value.
 */
package com.lanvovia.player.ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

internal class SamsungTokenCollector(
    private val samsungToken: MutableState<String>,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        samsungToken.value = value
    }
}
