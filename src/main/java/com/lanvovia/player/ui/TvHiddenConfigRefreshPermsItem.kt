/*
 * Shows a TV button whose only effect is to raise the shared refreshPerms counter, so composables
 * that read it recompose.
 */
package com.lanvovia.player.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

@Composable
internal fun LazyItemScope.TvHiddenConfigRefreshPermsItem(
    tvButtonPadding: PaddingValues,
    refreshPerms: MutableState<Int>
) {
    // Each press writes value + 1, so every click produces a new state value even when nothing
    // else changed.
    TvActionButton(
        label = "Actualizar estado permisos",
        containerColor = Color(0xFF374151),
        onClick = { refreshPerms.value = refreshPerms.value + 1 },
        contentPadding = tvButtonPadding
    )
}
