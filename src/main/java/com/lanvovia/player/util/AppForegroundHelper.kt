/*
 * Checks whether the app's own process is in the foreground and brings MainActivity forward,
 * optionally waking the screen first. bringToFront reuses an existing MainActivity, while relaunch
 * always wakes the screen and pokes panels before launching. Both pass EXTRA_WAKE_SCREEN so the
 * activity can see whether a wake was requested, and both log a failed launch instead of throwing.
 */
package com.lanvovia.player.util

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import com.lanvovia.player.AppVariant
import com.lanvovia.player.MainActivity

object AppForegroundHelper {
    fun isAppInForeground(context: Context): Boolean {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val own = context.packageName
        @Suppress("DEPRECATION")
        val processes = am.runningAppProcesses ?: return false
        // Only the process named like the package counts, and it must be exactly
        // IMPORTANCE_FOREGROUND; a null process list also gives false.
        return processes.any { it.processName == own && it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND }
    }

    fun bringToFront(context: Context, wakeScreen: Boolean = AppVariant.isTouch()) {
        if (wakeScreen) {
            ScreenWakeHelper.wakeScreen(context)
        }
        val intent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK is required because context may not be an Activity; REORDER_TO_FRONT and
            // SINGLE_TOP let a running MainActivity be reused.
            addFlags(
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_NEW_TASK
            )
            putExtra(EXTRA_WAKE_SCREEN, wakeScreen)
        }
        runCatching { context.startActivity(intent) }
            .onFailure { DiagnosticLog.w("foreground", "bringToFront failed", it) }
    }

    /** Wakes the screen and panels, then starts MainActivity in a cleared task. */
    fun relaunch(context: Context) {
        ScreenWakeHelper.wakeScreen(context)
        PanelWakeHelper.pokeAll(context)
        val intent = Intent(context, MainActivity::class.java).apply {
            // Only CLEAR_TOP and NEW_TASK here, so the reuse flags of bringToFront are left out.
            addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_NEW_TASK
            )
            putExtra(EXTRA_WAKE_SCREEN, true)
        }
        runCatching { context.startActivity(intent) }
            .onFailure { DiagnosticLog.w("foreground", "relaunch failed", it) }
    }

    /**
     * Carries a boolean; relaunch always sets it true, bringToFront passes its wakeScreen
     * argument.
     */
    const val EXTRA_WAKE_SCREEN = "com.lanvovia.player.WAKE_SCREEN"
}
