/*
 * On TV builds only, locks the activity to portrait when the synced screen's display orientation
 * is "portrait" in any letter case, and to landscape otherwise.
 */
package com.lanvovia.player

import android.content.pm.ActivityInfo
import androidx.compose.runtime.State
import com.lanvovia.player.sync.PlayerSnapshot

internal suspend fun applyScreenOrientation(
    activity: MainActivity,
    sync: State<PlayerSnapshot>,
) {
    if (!AppVariant.isTv()) return
    val screen = sync.value.screen
    activity.requestedOrientation =
        if (screen?.displayOrientation?.lowercase() == "portrait") {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
}
