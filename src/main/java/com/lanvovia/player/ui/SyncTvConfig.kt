/*
 * Runs the panel config sync callback on the IO dispatcher while the busy and syncing flags are
 * raised, then reports the brand and stored IP read afterwards, or the exception message.
 */
package com.lanvovia.player.ui

import androidx.compose.runtime.MutableState
import com.lanvovia.player.data.TvBrand
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun syncTvConfig(
    busy: MutableState<Boolean>,
    syncingConfig: MutableState<Boolean>,
    status: MutableState<String>,
    onSyncTvConfig: suspend () -> Unit,
    tvBrand: MutableState<TvBrand>,
    tvIpStored: MutableState<String>,
) {
    busy.setBusy(true)
    syncingConfig.setSyncingConfig(true)
    status.setStatus("Sincronizando config del panel\u2026")
    // Flags and message are set before this suspension, so observers can see them before the
    // callback starts.
    delay(80)
    try {
        withContext(Dispatchers.IO) { onSyncTvConfig() }
        val brandName = tvBrand.readTvBrand().displayName
        // A blank stored IP is shown as a dash.
        val ipPreview = tvIpStored.readTvIpStored().ifBlank { "\u2014" }
        status.setStatus("Config del panel: $brandName \u00b7 IP $ipPreview")
    } catch (e: Exception) {
        status.setStatus("Error sync: ${e.message ?: "fallo"}")
    } finally {
        syncingConfig.setSyncingConfig(false)
        busy.setBusy(false)
    }
}
