package com.lanvovia.player

import com.lanvovia.player.util.DiagnosticLog

/**
 * Sets the TV volume from the command payload and reports the result.
 * Failures are logged, not rethrown.
 */
class SetTvVolumeTask(
    private val model: PlayerViewModel,
    private val frame: String,
) {
    suspend operator fun invoke() {
        try {
            // The raw frame is forwarded as is; no volume range is checked here.
            model.setTvVolumeAndReport(frame)
        } catch (e: Throwable) {
            DiagnosticLog.w("vm", "tv_set_volume failed", e)
        }
    }
}
