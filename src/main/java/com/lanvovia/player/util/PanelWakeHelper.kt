/*
 * Tries several independent ways to wake the display: a user-activity poke on PowerManager, a set
 * of vendor broadcast actions, then ScreenWakeHelper. Each of the first two steps catches its own
 * failures, so a failed poke or broadcast does not stop the later steps.
 */
package com.lanvovia.player.util

import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.os.SystemClock

/**
 * Pulsa actividad de usuario + broadcasts OEM de despertar.
 */
object PanelWakeHelper {

    fun pokeAll(context: Context) {
        val app = context.applicationContext
        pokeUserActivity(app)
        tryOemWakeBroadcasts(app)
        ScreenWakeHelper.wakeScreen(app)
    }

    /**
     * userActivity is looked up by reflection. The (long, int, int) form is tried first, and the
     * (long, boolean) form only if that lookup or call fails. Both get the current uptime as the
     * event time, and if both fail the error is only logged.
     */
    private fun pokeUserActivity(context: Context) {
        val pm = context.getSystemService(PowerManager::class.java) ?: return
        runCatching {
            val t = SystemClock.uptimeMillis()
            val m = PowerManager::class.java.getMethod(
                "userActivity",
                java.lang.Long.TYPE,
                java.lang.Integer.TYPE,
                java.lang.Integer.TYPE
            )
            m.invoke(pm, t, 0, 0)
            DiagnosticLog.i("panelWake", "userActivity(3)")
        }.onFailure {
            runCatching {
                val t = SystemClock.uptimeMillis()
                val m = PowerManager::class.java.getMethod(
                    "userActivity",
                    java.lang.Long.TYPE,
                    java.lang.Boolean.TYPE
                )
                m.invoke(pm, t, false)
                DiagnosticLog.i("panelWake", "userActivity(2)")
            }.onFailure { e2 ->
                DiagnosticLog.w("panelWake", "userActivity failed", e2)
            }
        }
    }

    private fun tryOemWakeBroadcasts(context: Context) {
        listOf(
            "com.cvte.intent.action.WAKE_UP",
            "com.cvte.maxhub.action.WAKEUP",
            "com.seewo.intent.action.WAKE_UP",
            "com.seewo.action.WAKEUP",
            "com.bytello.intent.action.WAKE_UP",
            "com.cvte.iLaunch.wakeup",
        ).forEach { action ->
            runCatching {
                // Each action is sent inside its own runCatching, so one rejected broadcast does
                // not skip the rest.
                context.sendBroadcast(Intent(action))
            }
        }
    }
}
