/*
 * Runs the fast alert refresh for a screen; thrown exceptions are logged as warnings, not
 * rethrown.
 */
package com.lanvovia.player

import com.lanvovia.player.util.DiagnosticLog

internal suspend fun PlayerViewModel.refreshAlerts(screenId: String) {
    runCatching { refreshAlertsFast(screenId) }
        .onFailure { DiagnosticLog.w("vm", "refresh_alerts failed", it) }
}
