package com.lanvovia.player.util

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/** A short-lived service run by each wake pulse: it wakes the screen from a service context. */
class TouchWakeService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        DiagnosticLog.i(
            "wake",
            "service wake: ${intent?.getStringExtra(EXTRA_TITLE)} / ${intent?.getStringExtra(EXTRA_BODY)}"
        )
        ScreenWakeHelper.wakeScreen(this)
        stopSelf(startId)
        return START_NOT_STICKY
    }

    companion object {
        private const val EXTRA_TITLE = "com.lanvovia.player.WAKE_TITLE"
        private const val EXTRA_BODY = "com.lanvovia.player.WAKE_BODY"

        fun start(context: Context, title: String, body: String) {
            val intent = Intent(context, TouchWakeService::class.java)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_BODY, body)
            // Android 8+ refuses to start a service from the background; the pulse's other steps remain.
            runCatching { context.startService(intent) }
                .onFailure { DiagnosticLog.w("wake", "wake service not started", it) }
        }
    }
}
