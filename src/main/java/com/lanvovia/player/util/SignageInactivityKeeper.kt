/*
 * Runs one coroutine loop, on touch builds only, that every 40 seconds checks the caller's
 * condition. When the condition holds, it pokes the panel, flashes the wake overlay and sends one
 * wake tap burst. start and stop share the single job field, so each start replaces any running
 * loop.
 */
package com.lanvovia.player.util

import android.content.Context
import com.lanvovia.player.AppVariant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Periodic soft panel poke in the touch kiosk while [start]'s condition holds.
 */
object SignageInactivityKeeper {

    private var job: Job? = null

    fun start(scope: CoroutineScope, context: Context, shouldRun: () -> Boolean) {
        if (!AppVariant.isTouch()) return
        // Cancelling first keeps only one loop alive when start is called again.
        job?.cancel()
        job = scope.launch {
            val app = context.applicationContext
            DiagnosticLog.i("keepAlive", "inactivity keeper started")
            while (isActive) {
                delay(40_000L)
                if (shouldRun()) {
                    DiagnosticLog.i("keepAlive", "poke panel")
                    PanelWakeHelper.pokeAll(app)
                    WakeOverlayHelper.flash(app)
                    TouchWakeAccessibilityService.performWakeTapBurst(app, repeats = 1)
                }
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }
}
