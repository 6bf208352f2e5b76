package com.lanvovia.player

import com.lanvovia.player.util.DiagnosticLog
import kotlinx.coroutines.CancellationException

/**
 * Reloads the screen config + TV power schedules + restarts the runner.
 */
class TvPowerScheduleRefreshTask(
    private val model: PlayerViewModel,
    private val screenId: String,
) {
    suspend operator fun invoke() {
        try {
            // Steps run in order; an exception skips the rest, so the runner restarts only after
            // both loads succeed.
            model.reloadScreenAndSyncTvPower()
            model.loadTvPowerSchedules(screenId)
            model.restartTvPowerScheduleRunner()
        } catch (e: Throwable) {
            // A cancelled scope stops here instead of counting as a failed refresh.
            if (e is CancellationException) throw e
            DiagnosticLog.w("vm", "tv_power_schedule_refresh failed", e)
        }
    }
}
