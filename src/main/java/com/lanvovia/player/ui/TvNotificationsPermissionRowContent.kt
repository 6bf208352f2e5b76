/*
 * Shows the notifications row of a TV permissions list. notificationsOk sets the row's state, and
 * the fix action opens the notification settings and then bumps the refresh counter shared with
 * the caller.
 */
package com.lanvovia.player.ui

import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lanvovia.player.util.TouchPermissions

@Composable
internal fun LazyItemScope.TvNotificationsPermissionRowContent(
    notificationsOk: Boolean,
    tvButtonPadding: PaddingValues,
    context: Context,
    refreshPerms: MutableState<Int>,
) {
    // Only the ok flag changes between states. The label, padding and action stay the same whether
    // or not notifications are allowed.
    TvPermissionRow(
        label = "Notificaciones",
        ok = notificationsOk,
        padding = tvButtonPadding,
        onFix = {
            TouchPermissions.openNotificationSettings(context)
            // Bump the counter so the permission states are read again
            refreshPerms.value++
        },
    )
}
