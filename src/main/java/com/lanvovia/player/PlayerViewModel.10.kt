package com.lanvovia.player

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanvovia.player.data.SupabaseApi
import com.lanvovia.player.sync.SyncManager
import com.lanvovia.player.util.DiagnosticLog
import com.lanvovia.player.util.TvPowerController
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PlayerViewModel(application: Application) : AndroidViewModel(application) {
    private val sync = SyncManager(application)
    private val tvPower = TvPowerController(application)
    private var api: SupabaseApi? = null
    private var wakeTvBurstJob: Job? = null

    /** Tras [wake_tv], refresca fila (puede alinear keep con BD) y comprueba de nuevo. */
    private suspend fun maybeApplyPendingWakeTv(deviceId: String) {
        val row = api?.findScreenByDevice(deviceId) ?: return
        // Sync state takes the fresh row even when nothing is pending.
        sync.updateScreen(row)
        if (!row.pendingWakeTv) return
        // Avoids a second burst while one launched by scheduleWakeTvBurst is still active.
        if (wakeTvBurstJob?.isActive == true) return
        syncTvPowerFromScreen(row)
        DiagnosticLog.i("vm", "pending_wake_tv detected")
        executeWakeTvBurst(deviceId, row.tvMacAddress)
    }

    /**
     * La trama Realtime a veces no trae `mac_address`; entonces se usa la MAC de la fila.
     * Se lanza el burst en [viewModelScope].
     */
    private fun scheduleWakeTvBurst(deviceId: String, macOverride: String? = null, frame: String = "") {
        if (!AppVariant.isTv()) return
        // Runs before the duplicate check, so the keep is cleared even when this request is
        // dropped.
        clearManualTvOffKeep()
        if (wakeTvBurstJob?.isActive == true) {
            DiagnosticLog.i("vm", "wake_tv burst already running")
            return
        }
        wakeTvBurstJob = viewModelScope.launch {
            // Failures are logged here instead of reaching viewModelScope.
            runCatching {
                executeWakeTvBurst(deviceId, macOverride, frame)
            }.onFailure { t ->
                DiagnosticLog.w("vm", "wake_tv burst failed", t)
            }
        }
    }

    /** Cinco WOL separados 3 s; si alguno sale bien, limpia el pending en BD y abre HDMI. */
    private suspend fun executeWakeTvBurst(deviceId: String, macOverride: String? = null, frame: String = "") {
        clearManualTvOffKeep()
        reloadScreenAndSyncTvPower()
        // A blank override falls through to the frame's MAC, then to the screen row reloaded just
        // above.
        val mac = macOverride?.trim()?.takeIf { it.isNotBlank() }
            ?: extractBroadcastTvMac(frame)
            ?: sync.state.value.screen?.tvMacAddress
        var anyOk = false
        repeat(5) { attempt ->
            val result = wakeTvWithLan(mac)
            result.exceptionOrNull()?.let {
                DiagnosticLog.w("vm", "wake_tv attempt ${attempt + 1}/5 failed mac=$mac", it)
            } ?: run {
                anyOk = true
                DiagnosticLog.i("vm", "wake_tv attempt ${attempt + 1}/5 OK mac=$mac")
            }
            // No wait follows the fifth attempt, so a burst spends 4 × 3 s = 12 s in delays.
            if (attempt < 4) delay(3_000)
        }
        // The database pending flag is cleared only when at least one attempt succeeded; otherwise
        // it stays set.
        if (!anyOk) return
        api?.clearPendingWakeTv(deviceId)
        runCatching {
            tvPower.openSamsungHdmiAfterWake()
        }.onFailure { DiagnosticLog.w("vm", "Samsung HDMI after wake burst failed", it) }
    }
}
