/*
 * Runs a backup sync, then rebinds auxiliary services to whatever screen the shared sync state
 * holds, even after a logged failure.
 */
package com.lanvovia.player

import com.lanvovia.player.util.DiagnosticLog

/**
 * Runs a backup sync, rebinds auxiliary services and refreshes the idle dashboard.
 */
internal class RealtimeBackupSync(
    private val viewModel: PlayerViewModel,
    private val screenId: String,
    private val deviceId: String,
) {
    suspend fun execute() {
        runCatching {
            viewModel.runBackupSync(screenId, deviceId)
        }.onFailure { DiagnosticLog.w("vm", "realtime sync failed", it) }
        viewModel.bindAuxServices(viewModel.sync.state.value.screen)
        // The idle dashboard reloads only for a screen with a non-blank owner id, and its failures
        // are dropped unlogged.
        if (viewModel.sync.state.value.screen?.ownerId?.isNotBlank() == true) {
            runCatching { viewModel.idleLoader.refresh() }
        }
    }
}
