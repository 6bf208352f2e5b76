/*
 * Shows the overlay special-permission row of a TV permissions list. overlayOk sets the row's
 * state, and the fix action opens the overlay settings and then bumps the refresh counter shared
 * with the caller.
 */
package com.lanvovia.player.ui

import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lanvovia.player.util.TouchPermissions

@Composable
internal fun LazyItemScope.TvOverlayPermissionRowContent(
    overlayOk: Boolean,
    tvButtonPadding: PaddingValues,
    context: Context,
    refreshPerms: MutableState<Int>,
) {
    TvPermissionRow(
        label = "Permisos especiales (overlay)",
        ok = overlayOk,
        padding = tvButtonPadding,
        onFix = {
            TouchPermissions.openOverlaySettings(context)
            // Bump the counter so the permission states are read again
            refreshPerms.value++
        },
    )
}
