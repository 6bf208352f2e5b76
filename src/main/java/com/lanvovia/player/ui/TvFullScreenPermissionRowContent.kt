/*
 * Shows the full-screen-at-launch row of a TV permissions list. fullScreenOk comes from the
 * caller, and the fix action opens the full-screen intent settings and then bumps the shared
 * refresh counter.
 */
package com.lanvovia.player.ui

import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lanvovia.player.util.TouchPermissions

@Composable
internal fun LazyItemScope.TvFullScreenPermissionRowContent(
    fullScreenOk: Boolean,
    tvButtonPadding: PaddingValues,
    context: Context,
    refreshPerms: MutableState<Int>,
) {
    TvPermissionRow(
        label = "Pantalla completa (inicio)",
        ok = fullScreenOk,
        padding = tvButtonPadding,
        onFix = {
            TouchPermissions.openFullScreenIntentSettings(context)
            // Bump the counter so the permission states are read again
            refreshPerms.value++
        },
    )
}
