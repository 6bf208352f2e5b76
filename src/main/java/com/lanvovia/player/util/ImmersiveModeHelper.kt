/*
 * Hides the status and navigation bars for the TV, touch and PDI variants. It uses the insets
 * controller on Android 11 and later, and legacy system UI flags on older versions.
 */
package com.lanvovia.player.util

import android.app.Activity
import android.os.Build
import android.view.View
import android.view.Window
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.lanvovia.player.AppVariant

object ImmersiveModeHelper {
    fun apply(activity: Activity) {
        if (!shouldApply()) return
        val window: Window = activity.window
        // Lets content draw behind the system bar areas, so hiding the bars does not leave empty
        // insets.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val controller = WindowInsetsControllerCompat(window, window.decorView)
            // Ocultar ambas barras.
            controller.hide(WindowInsetsCompat.Type.systemBars())
            // The bars stay hidden, but a swipe from the edge shows them briefly before they hide
            // again.
            controller.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            // IMMERSIVE_STICKY gives the same swipe-to-peek behaviour on versions before R.
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            )
        }
    }

    fun shouldApply(): Boolean = AppVariant.isTv() || AppVariant.isTouch() || AppVariant.isPdi()
}
