/*
 * Shows the update button, which takes the list's initial focus, downloads an APK and hands it to
 * the installer, reporting each stage through updateStatus. The updating flag guards the flow: it
 * switches the label, disables the button and is set before the coroutine starts, so repeated
 * presses are ignored.
 */
package com.lanvovia.player.ui

import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import com.lanvovia.player.AppVariant
import com.lanvovia.player.util.AppUpdateHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.TvHiddenConfigUpdateItem(
    firstButtonFocus: FocusRequester,
    installOk: Boolean,
    context: Context,
    scope: CoroutineScope,
    apiBase: String,
    autoUpdateEnabled: Boolean,
    tvButtonPadding: PaddingValues,
    updating: MutableState<Boolean>,
    updateStatus: MutableState<String>
) {
    TvActionButton(
        label = if (updating.value) "Actualizando…" else if (AppVariant.isBeta) "Actualizar beta" else "Actualizar app",
        containerColor = Color(0xFF7C3AED),
        onClick = {
            if (updating.value) return@TvActionButton
            if (!installOk) {
                // Without install permission, only the settings screen opens and nothing
                // downloads; the user must press again.
                AppUpdateHelper.openUnknownSourcesSettings(context)
                updateStatus.value = "Concede permiso de instalación"
                return@TvActionButton
            }
            updating.value = true
            updateStatus.value = "Descargando ${AppUpdateHelper.apkFileName()}…"
            scope.launch {
                val download = AppUpdateHelper.downloadApk(context, apiBase)
                // Cleared as soon as the download ends, so the button is enabled again during
                // installation or after an error.
                updating.value = false
                download
                    .onFailure {
                        updateStatus.value = "Error: ${it.message ?: "descarga fallida"}"
                        // onFailure is inline, so return@launch ends the coroutine; getOrThrow
                        // below runs only on success.
                        return@launch
                    }
                val apk = download.getOrThrow()
                updateStatus.value = "Instalando…"
                // Silent install needs both flags true; otherwise the status asks the user to
                // confirm the installer prompt.
                val silent = autoUpdateEnabled &&
                    AppUpdateHelper.canRequestPackageInstalls(context)
                AppUpdateHelper.installApkAwait(context, apk, silent)
                if (!silent) {
                    updateStatus.value = "Confirma la instalación"
                }
            }
        },
        modifier = Modifier.focusRequester(firstButtonFocus),
        enabled = !updating.value,
        contentPadding = tvButtonPadding
    )
}
