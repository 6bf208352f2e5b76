package com.lanvovia.player

import com.lanvovia.player.util.DiagnosticLog

/**
 * Starts a manual TV MAC discovery (always rediscovers) and reports the result via
 * [PlayerViewModel]. Failures are logged, not rethrown.
 */
class DiscoverTvMacTask(private val model: PlayerViewModel) {
    suspend operator fun invoke() {
        try {
            // Passing false makes it a manual run that always rediscovers and reports failures; any
            // failure, cancellation included, is only logged.
            model.discoverTvMacAndReport(false)
        } catch (e: Throwable) {
            DiagnosticLog.w("vm", "tv_discover_mac failed", e)
        }
    }
}
