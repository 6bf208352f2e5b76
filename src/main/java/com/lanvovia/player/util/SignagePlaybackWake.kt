/*
 * On touch builds, setActive(true) takes a screen-bright wake lock and sustains the wake overlay,
 * and setActive(false) releases both. The one lock lives in wakeLock, so repeated activation
 * reuses a held lock instead of stacking new ones.
 */
package com.lanvovia.player.util

import android.content.Context
import android.os.PowerManager
import com.lanvovia.player.AppVariant

/**
 * Keeps the display awake while signage plays on touch builds.
 */
object SignagePlaybackWake {

    private const val TAG = "gvt:playbackWake"

    @Volatile
    private var wakeLock: PowerManager.WakeLock? = null

    fun setActive(context: Context, active: Boolean) {
        if (!AppVariant.isTouch()) return
        val app = context.applicationContext
        if (active) {
            acquireWakeLock(app)
            WakeOverlayHelper.sustain(app)
        } else {
            releaseWakeLock()
            WakeOverlayHelper.release(app)
        }
    }

    @Suppress("DEPRECATION")
    private fun acquireWakeLock(context: Context) {
        if (wakeLock?.isHeld == true) return
        runCatching {
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, and
            // ON_AFTER_RELEASE keeps it lit briefly after release. These flags are deprecated,
            // which is why the warning is suppressed.
            val flags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK or
                PowerManager.ACQUIRE_CAUSES_WAKEUP or
                PowerManager.ON_AFTER_RELEASE
            val lock = pm.newWakeLock(flags, TAG).apply {
                // Not reference counted, so a single release frees the lock however many times it
                // was acquired.
                setReferenceCounted(false)
            }
            lock.acquire()
            wakeLock = lock
            DiagnosticLog.i("playbackWake", "wake lock acquired")
        }.onFailure {
            DiagnosticLog.w("playbackWake", "acquire failed", it)
        }
    }

    private fun releaseWakeLock() {
        runCatching {
            wakeLock?.takeIf { it.isHeld }?.release()
        }
        // Cleared even when release throws, so the next acquire starts with a new lock.
        wakeLock = null
    }
}
