package com.lanvovia.player.util

import android.content.Context
import android.os.PowerManager

/** Turns the display on with a short wake lock. */
object ScreenWakeHelper {
    private const val TAG = "gvt:screenWake"

    @Suppress("DEPRECATION")
    fun wakeScreen(context: Context) {
        runCatching {
            val pm = context.getSystemService(PowerManager::class.java) ?: return
            val flags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK or
                PowerManager.ACQUIRE_CAUSES_WAKEUP or
                PowerManager.ON_AFTER_RELEASE
            // The lock times out by itself, so nothing has to release it.
            pm.newWakeLock(flags, TAG).acquire(5_000L)
        }.onFailure {
            DiagnosticLog.w("wake", "screen wake failed", it)
        }
    }
}
