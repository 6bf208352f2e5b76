package com.lanvovia.player

import com.lanvovia.player.util.DiagnosticLog

/** Wakes the TV, then switches a Samsung set to HDMI; failures are logged, not thrown. */
internal suspend fun PlayerViewModel.wakeTvForSchedule(mac: String?) {
    tvPower.ensurePowerOn(mac).onFailure { e ->
        DiagnosticLog.w("vm", "tv schedule wake failed", e)
        // Skips the HDMI switch when power-on fails.
        return
    }
    // An HDMI switch failure is only logged, keeping the completed wake.
    runCatching { tvPower.openSamsungHdmiAfterWake() }.onFailure { e ->
        DiagnosticLog.w("vm", "Samsung HDMI after schedule wake failed", e)
    }
}
