/*
 * Reacts to each signage-mode value by starting or stopping the shared inactivity keeper, tied to
 * the view model's scope and application context.
 */
package com.lanvovia.player

import androidx.lifecycle.viewModelScope

import com.lanvovia.player.util.SignageInactivityKeeper

import kotlinx.coroutines.flow.FlowCollector

/**
 * Starts or stops the signage inactivity keeper when signage mode changes.
 */
internal class SignageModeCollector(
    private val viewModel: PlayerViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            SignageInactivityKeeper.start(
                scope = viewModel.viewModelScope,
                context = viewModel.getApplication(),
            ) {
                // Read on each call of the lambda, so it sees the current touch signage flag and
                // the current screen's owner id.
                viewModel._touchSignageMode.value &&
                    viewModel.sync.state.value.screen?.ownerId?.isNotBlank() == true
            }
        } else {
            SignageInactivityKeeper.stop()
        }
    }
}
