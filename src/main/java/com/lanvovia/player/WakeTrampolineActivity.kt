package com.lanvovia.player

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import com.lanvovia.player.util.DiagnosticLog

/**
 * Invisible activity that turns the screen on over the lock screen and hands its extras (wake and
 * PDI show) on to the app's launcher activity, MainActivity.
 */
class WakeTrampolineActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
        packageManager.getLaunchIntentForPackage(packageName)?.let { main ->
            main.putExtras(intent)
            main.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            )
            runCatching { startActivity(main) }
                .onFailure { DiagnosticLog.w("wake", "trampoline forward failed", it) }
        }
        finish()
    }
}
