/*
 * Keeps the app in front with a background loop that checks every 90 seconds whether the app is in
 * the foreground. If it is not, the loop pokes the panel and asks to bring the app to the front.
 * If the app is still not in front two seconds later, the loop relaunches it. The scope uses a
 * SupervisorJob on the Default dispatcher and is never cancelled. start does nothing while a loop
 * is still active.
 */
package com.lanvovia.player.util

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object SignageWatchdog {

    private var job: Job? = null
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default,
    )

    fun start(context: Context) {
        if (job?.isActive == true) return
        val appContext = context.applicationContext
        job = scope.launch {
            DiagnosticLog.i("watchdog", "Signage watchdog started (90s)")
            while (isActive) {
                delay(90_000L)
                if (!AppForegroundHelper.isAppInForeground(appContext)) {
                    DiagnosticLog.w("watchdog", "App in background — bringing to front")
                    PanelWakeHelper.pokeAll(appContext)
                    AppForegroundHelper.bringToFront(appContext, wakeScreen = true)
                    // The two-second wait gives the bring-to-front request time to take effect
                    // before the recheck decides whether to relaunch.
                    delay(2_000L)
                    if (!AppForegroundHelper.isAppInForeground(appContext)) {
                        DiagnosticLog.w("watchdog", "Still not foreground — relaunching")
                        AppForegroundHelper.relaunch(appContext)
                    }
                }
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
        DiagnosticLog.i("watchdog", "Signage watchdog stopped")
    }
}
