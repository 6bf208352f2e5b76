/*
 * Runs the fast playlist refresh and then the fast alert refresh for a screen, logging each
 * failure as a warning on its own.
 */
package com.lanvovia.player

import com.lanvovia.player.util.DiagnosticLog

internal suspend fun PlayerViewModel.refreshBringToFront(screenId: String, deviceId: String) {
    runCatching { refreshPlaylistsFast(screenId, deviceId) }
        .onFailure { DiagnosticLog.w("vm", "bring_to_front playlist refresh failed", it) }
    // Runs even when the playlist refresh above failed.
    runCatching { refreshAlertsFast(screenId) }
        .onFailure { DiagnosticLog.w("vm", "bring_to_front alert refresh failed", it) }
}
