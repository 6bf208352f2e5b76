/*
 * Turns the TV off for a schedule; a failure is logged, not thrown.
 */
package com.lanvovia.player

import com.lanvovia.player.util.DiagnosticLog

internal suspend fun PlayerViewModel.sleepTvForSchedule() {
    tvPower.ensurePowerOff().onFailure { e ->
        DiagnosticLog.w("vm", "tv schedule off failed", e)
    }
}
