package com.lanvovia.player

import com.lanvovia.player.util.DiagnosticLog

/**
 * Only Result failures get logged; anything turnOffTv throws still propagates.
 */
internal suspend fun PlayerViewModel.turnOffTvSafely() {
    // turnOffTv already reports failures through its Result
    turnOffTv()
        .onFailure { DiagnosticLog.w("vm", "tv_off failed", it) }
}
