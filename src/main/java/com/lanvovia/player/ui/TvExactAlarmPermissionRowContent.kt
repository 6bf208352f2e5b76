/*
 * Shows the exact-alarms row of a TV permissions list. The caller supplies exactAlarmsOk as the
 * row's state, and the fix action opens the exact alarm settings and then bumps the shared refresh
 * counter.
 */
package com.lanvovia.player.ui

import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lanvovia.player.util.TouchPermissions

/**
 * As an extension on LazyItemScope, it can only be called from inside a lazy list item block, such
 * as item { } in a LazyColumn.
 */
@Composable
internal fun LazyItemScope.TvExactAlarmPermissionRowContent(
    exactAlarmsOk: Boolean,
    tvButtonPadding: PaddingValues,
    context: Context,
    refreshPerms: MutableState<Int>,
) {
    TvPermissionRow(
        label = "Alarmas exactas",
        ok = exactAlarmsOk,
        padding = tvButtonPadding,
        onFix = {
            TouchPermissions.openExactAlarmSettings(context)
            // Bump the counter so the permission states are read again
            refreshPerms.value++
        },
    )
}
