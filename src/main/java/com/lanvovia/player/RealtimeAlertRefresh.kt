/*
 * Runs a fast alert refresh for one screen, logging and swallowing any failure so the caller
 * carries on.
 */
package com.lanvovia.player

import com.lanvovia.player.util.DiagnosticLog

/**
 * Refreshes alerts for a screen, logging failures.
 */
internal class RealtimeAlertRefresh(
    private val viewModel: PlayerViewModel,
    private val screenId: String,
) {
    suspend fun execute() {
        runCatching {
            viewModel.refreshAlertsFast(screenId)
        }.onFailure { DiagnosticLog.w("vm", "alert refresh failed", it) }
    }
}
