/*
 * Calls handleRemoteAppUpdate with true; thrown exceptions are logged as warnings, not rethrown.
 */
package com.lanvovia.player

import com.lanvovia.player.util.DiagnosticLog

internal suspend fun PlayerViewModel.updateApp() {
    runCatching { handleRemoteAppUpdate(true) }
        .onFailure { DiagnosticLog.w("vm", "update_app failed", it) }
}
