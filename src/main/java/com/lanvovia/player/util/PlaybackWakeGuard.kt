package com.lanvovia.player.util

import android.content.Context
import com.lanvovia.player.AppVariant
import com.lanvovia.player.data.TouchWakeMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Touch signage mode: while content plays, keeps the panel awake through [SignagePlaybackWake], and
 * lets it go when playback stops, signage is off or the wake mode is notification only.
 */
object PlaybackWakeGuard {
    private var job: Job? = null

    fun start(
        scope: CoroutineScope,
        context: Context,
        isPlaybackActive: () -> Boolean,
        isSignageOn: () -> Boolean,
        wakeMode: suspend () -> TouchWakeMode,
    ) {
        if (!AppVariant.isTouch()) return
        job?.cancel()
        val app = context.applicationContext
        job = scope.launch {
            while (isActive) {
                val keepAwake = isSignageOn() && isPlaybackActive() &&
                    wakeMode() != TouchWakeMode.NOTIFICATION_ONLY
                SignagePlaybackWake.setActive(app, keepAwake)
                delay(15_000L)
            }
        }
    }
}
