/*
 * Reloads screen content; thrown exceptions are logged as warnings, not rethrown to the caller.
 */
package com.lanvovia.player

import com.lanvovia.player.util.DiagnosticLog

internal suspend fun PlayerViewModel.refreshDashboard() {
    runCatching { refreshScreenContent() }
        .onFailure { DiagnosticLog.w("vm", "refresh_dashboard failed", it) }
}
