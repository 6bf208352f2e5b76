/*
 * Wakes the screen and brings the kiosk to the front through several channels at once.
 * NOTIFICATION_ONLY only posts a notification. The other modes run pulse immediately, then again
 * at 600 ms and 1.8 s, and AGGRESSIVE adds a fourth pulse at 3.5 s. Each pulse pokes the panel,
 * flashes the overlay, starts the wake service, launches the trampoline activity and requests the
 * foreground. It falls back to a notification while the app is still not in front.
 */
package com.lanvovia.player.util

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.lanvovia.player.AppVariant
import com.lanvovia.player.WakeTrampolineActivity
import com.lanvovia.player.data.TouchWakeMode

/**
 * Brings the kiosk to the foreground, repeating the wake pulse a few times.
 */
object TouchBringToFront {

    /**
     * Bound to the main looper, so the delayed pulses run on the UI thread whichever thread calls
     * request.
     */
    private val handler = Handler(Looper.getMainLooper())

    fun request(
        context: Context,
        title: String,
        body: String,
        mode: TouchWakeMode = TouchWakeMode.AUTO,
    ) {
        val app = context.applicationContext
        when (mode) {
            TouchWakeMode.NOTIFICATION_ONLY -> {
                PlayerNotificationHelper.notifyBringToFront(app, title, body)
            }
            TouchWakeMode.AUTO, TouchWakeMode.AGGRESSIVE -> {
                val aggressive = mode == TouchWakeMode.AGGRESSIVE
                pulse(mode, app, title, body, "immediate")
                // Each delay counts from this call, not from the previous pulse, so AUTO pulses at
                // 0, 600 and 1800 ms.
                handler.postDelayed({ pulse(mode, app, title, body, "retry1") }, 600)
                handler.postDelayed({ pulse(mode, app, title, body, "retry2") }, 1_800)
                if (aggressive) {
                    handler.postDelayed({ pulse(mode, app, title, body, "retry3") }, 3_500)
                }
            }
        }
    }

    private fun pulse(
        mode: TouchWakeMode,
        app: Context,
        title: String,
        body: String,
        tag: String,
    ) {
        DiagnosticLog.i("wake", "pulse $tag mode=$mode")
        PanelWakeHelper.pokeAll(app)
        WakeOverlayHelper.flash(app)
        TouchWakeService.start(app, title, body)
        launchTrampoline(app)
        AppForegroundHelper.bringToFront(app, wakeScreen = true)
        if (AppVariant.isTouch()) {
            TouchWakeAccessibilityService.performWakeTapBurst(app, repeats = 5)
        }
        // Checked straight after the attempts above, so a notification is posted whenever they
        // have not yet made the app foreground.
        if (!AppForegroundHelper.isAppInForeground(app)) {
            PlayerNotificationHelper.notifyBringToFront(app, title, body)
        }
    }

    fun testWake(context: Context, mode: TouchWakeMode = TouchWakeMode.AGGRESSIVE) {
        request(context, "Prueba despertar", "Comprobación manual", mode)
    }

    private fun launchTrampoline(context: Context) {
        val intent = Intent(context, WakeTrampolineActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra("com.lanvovia.player.WAKE_SCREEN", true)
        }
        // A failed activity start is only logged, and the rest of the pulse still runs.
        runCatching { context.startActivity(intent) }
            .onFailure { DiagnosticLog.w("wake", "trampoline failed", it) }
    }
}
