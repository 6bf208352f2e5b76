package com.lanvovia.player

import com.lanvovia.player.util.DiagnosticLog

/**
 * Refreshes playlists, then the idle dashboard when the screen has an owner.
 */
internal class RealtimePlaylistRefresh(
    private val viewModel: PlayerViewModel,
    private val screenId: String,
    private val deviceId: String,
) {
    suspend fun execute() {
        runCatching {
            // Failure is logged; the owner check below still runs against current state.
            viewModel.refreshPlaylistsFast(screenId, deviceId)
        }.onFailure { DiagnosticLog.w("vm", "playlist refresh failed", it) }
        if (viewModel.sync.state.value.screen?.ownerId?.isNotBlank() == true) {
            // Dashboard refresh errors are dropped without logging.
            runCatching { viewModel.idleLoader.refresh() }
        }
    }
}
