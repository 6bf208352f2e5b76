/*
 * Calls reloadScreenAndSyncTvPower; thrown exceptions are logged as warnings, not rethrown.
 */
package com.lanvovia.player

import com.lanvovia.player.util.DiagnosticLog

internal suspend fun PlayerViewModel.syncTvPowerConfig() {
    runCatching { reloadScreenAndSyncTvPower() }
        .onFailure { DiagnosticLog.w("vm", "tv_power_config failed", it) }
}
