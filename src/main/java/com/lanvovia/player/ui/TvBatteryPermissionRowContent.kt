/*
 * Shows the battery-optimization row of a TV permissions list. The caller's batteryOk flag sets
 * the row's state, and its fix action opens the battery settings and then bumps the shared
 * refreshPerms counter.
 */
package com.lanvovia.player.ui

import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lanvovia.player.util.TouchPermissions

@Composable
internal fun LazyItemScope.TvBatteryPermissionRowContent(
    batteryOk: Boolean,
    tvButtonPadding: PaddingValues,
    context: Context,
    refreshPerms: MutableState<Int>,
) {
    TvPermissionRow(
        label = "Sin optimizaci\u00f3n bater\u00eda",
        ok = batteryOk,
        padding = tvButtonPadding,
        onFix = {
            TouchPermissions.openBatterySettings(context)
            // Bump the counter so the permission states are read again
            refreshPerms.value++
        },
    )
}
