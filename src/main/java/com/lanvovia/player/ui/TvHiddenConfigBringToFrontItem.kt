/*
 * Shows a TV button that asks AppForegroundHelper to bring the app to the front and then raises
 * the shared refreshPerms counter.
 */
package com.lanvovia.player.ui

import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.lanvovia.player.util.AppForegroundHelper

@Composable
internal fun LazyItemScope.TvHiddenConfigBringToFrontItem(
    context: Context,
    tvButtonPadding: PaddingValues,
    refreshPerms: MutableState<Int>
) {
    // refreshPerms acts as a change signal: raising it makes composables that read it recompose,
    // whatever its number.
    TvActionButton(
        label = "Probar traer al frente",
        containerColor = Color(0xFF0369A1),
        onClick = {
            AppForegroundHelper.bringToFront(context, true)
            refreshPerms.value = refreshPerms.value + 1
        },
        contentPadding = tvButtonPadding
    )
}
