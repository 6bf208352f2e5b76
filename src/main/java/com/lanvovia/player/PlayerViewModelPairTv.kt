package com.lanvovia.player

import com.lanvovia.player.util.DiagnosticLog

/** Runs [pairTvAndReport], logging any failure instead of throwing. */
internal suspend fun PlayerViewModel.pairTvQuietly() {
    try {
        pairTvAndReport()
    } catch (t: Throwable) {
        // Catches every Throwable, so callers continue after a failed pairing.
        DiagnosticLog.w("vm", "tv_pair failed", t)
    }
}
