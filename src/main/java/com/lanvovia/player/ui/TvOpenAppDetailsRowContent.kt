/*
 * Shows a TV action button that opens this app's details screen through TouchPermissions and then
 * bumps the shared refreshPerms counter. Anything that reads the counter can then look at
 * permission states again.
 */
package com.lanvovia.player.ui

import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.lanvovia.player.util.TouchPermissions

@Composable
internal fun LazyItemScope.TvOpenAppDetailsRowContent(
    context: Context,
    tvButtonPadding: PaddingValues,
    refreshPerms: MutableState<Int>,
) {
    TvActionButton(
        label = "Abrir ficha GVT Player",
        onClick = {
            TouchPermissions.openAppDetails(context)
            // Bump the counter so the permission states are read again
            refreshPerms.value++
        },
        containerColor = Color(0xFF7C3AED),
        contentPadding = tvButtonPadding,
    )
}
