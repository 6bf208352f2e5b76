/*
 * Runs the fast playlist refresh for the given screen and device; thrown exceptions are logged as
 * warnings, not rethrown.
 */
package com.lanvovia.player

import com.lanvovia.player.util.DiagnosticLog

internal suspend fun PlayerViewModel.refreshPlaylists(screenId: String, deviceId: String) {
    runCatching { refreshPlaylistsFast(screenId, deviceId) }
        .onFailure { DiagnosticLog.w("vm", "refresh_playlists failed", it) }
}
