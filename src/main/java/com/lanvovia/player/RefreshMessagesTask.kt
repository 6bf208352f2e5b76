package com.lanvovia.player

import com.lanvovia.player.util.DiagnosticLog

/**
 * Pulls pending messages. Failures are logged, not rethrown.
 */
class RefreshMessagesTask(private val model: PlayerViewModel) {
    suspend operator fun invoke() {
        try {
            model.messages.refreshPending()
        } catch (e: Throwable) {
            DiagnosticLog.w("vm", "message refresh failed", e)
        }
    }
}
