package com.lanvovia.player

import com.lanvovia.player.util.DiagnosticLog

/**
 * Sends the command payload to the TV as its input source and reports the
 * result. Failures are logged, not rethrown.
 */
class SetTvInputTask(
    private val model: PlayerViewModel,
    private val frame: String,
) {
    suspend operator fun invoke() {
        try {
            // The frame is forwarded unchanged; this task does not inspect or validate it.
            model.setTvInputAndReport(frame)
        } catch (e: Throwable) {
            DiagnosticLog.w("vm", "tv_set_input failed", e)
        }
    }
}
