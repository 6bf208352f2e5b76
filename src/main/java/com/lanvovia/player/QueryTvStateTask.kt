package com.lanvovia.player

import com.lanvovia.player.util.DiagnosticLog

/**
 * Queries the TV's state and reports it. Failures are logged, not rethrown.
 */
class QueryTvStateTask(private val model: PlayerViewModel) {
    suspend operator fun invoke() {
        try {
            model.queryAndReportTvState()
        } catch (e: Throwable) {
            // Logged under the vm tag; the call returns normally even on cancellation.
            DiagnosticLog.w("vm", "tv_query_state failed", e)
        }
    }
}
