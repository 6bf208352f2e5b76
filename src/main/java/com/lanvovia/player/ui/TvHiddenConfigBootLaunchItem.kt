/*
 * Shows a TV button that calls launchMain on a helper class found by name through reflection,
 * passing the application context. Any failure, whether in the lookup or in the call itself, is
 * caught by runCatching and answered with AppForegroundHelper.relaunch instead.
 */
package com.lanvovia.player.ui

import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.lanvovia.player.util.AppForegroundHelper

@Composable
internal fun LazyItemScope.TvHiddenConfigBootLaunchItem(
    context: Context,
    tvButtonPadding: PaddingValues
) {
    TvActionButton(
        label = "Probar arranque automático",
        containerColor = Color(0xFF0F766E),
        onClick = {
            // The boot helper is looked up by reflection; if that fails, fall back to a plain relaunch.
            runCatching {
                val cls = Class.forName("com.lanvovia.player.boot.BootLaunchHelper")
                // Passing null as the receiver works only if launchMain is static; otherwise
                // invoke throws and the relaunch fallback runs.
                cls.getMethod("launchMain", Context::class.java).invoke(null, context.applicationContext)
            }.onFailure {
                AppForegroundHelper.relaunch(context)
            }
        },
        contentPadding = tvButtonPadding
    )
}
