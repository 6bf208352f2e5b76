package com.lanvovia.player

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanvovia.player.data.SettingsStore
import com.lanvovia.player.data.SupabaseApi
import com.lanvovia.player.playback.PlaylistEngine
import com.lanvovia.player.sync.SyncManager
import com.lanvovia.player.util.DiagnosticLog
import com.lanvovia.player.util.HdmiCecHelper
import com.lanvovia.player.util.LgPairingRequiredException
import com.lanvovia.player.util.SamsungPairingRequiredException
import com.lanvovia.player.util.SignagePlaybackWake
import com.lanvovia.player.util.TvPowerController
import com.lanvovia.player.util.generateDeviceId
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class PlayerViewModel(application: Application) : AndroidViewModel(application) {

    // Supabase
    private var api: SupabaseApi? = null

    // Infra components
    val settings: SettingsStore
    val sync: SyncManager
    val tvPower: TvPowerController

    val engine: PlaylistEngine
    private val _forceIdleDashboard = MutableStateFlow(false)
    private var manualTvOffActive = false
    private var manualTvOffKeepJob: Job? = null

    private var tvPowerEnsureJob: Job? = null

    private var wakeTvBurstJob: Job? = null

    private suspend fun cancelExternalTvWakeQueue() {
        wakeTvBurstJob?.cancel()
        wakeTvBurstJob = null
        tvPowerEnsureJob?.cancel()
        tvPowerEnsureJob = null
        val deviceId = settings.ensureDeviceId { generateDeviceId() }
        // Without an api, only the local pendingWakeTv flag is cleared.
        api?.clearPendingWakeTv(deviceId)
        sync.state.value.screen
            ?.takeIf { it.pendingWakeTv }
            ?.let { sync.updateScreen(it.copy(pendingWakeTv = false)) }
        DiagnosticLog.i("vm", "external TV wake queue cancelled")
    }

    private fun clearManualTvOffKeep() {
        // The flag is captured before it is reset, so CEC restore and resume only run if a keep
        // was actually active. Repeated calls only cancel the job.
        val wasActive = manualTvOffActive
        manualTvOffActive = false
        manualTvOffKeepJob?.cancel()
        manualTvOffKeepJob = null
        if (wasActive) {
            HdmiCecHelper.restoreAutoWake(getApplication())
            val snap = sync.state.value
            if (snap.activePlaylistIds.isNotEmpty() && !_forceIdleDashboard.value) {
                engine.resumeFromDashboard()
            }
            DiagnosticLog.i("vm", "manual TV off keep cleared")
        }
    }

    /**
     * Keeps the dashboard, suppresses CEC auto-wake and powers the TV off again if it
     * turns itself on, until the keep-alive is cleared.
     */
    private fun startManualTvOffKeep() {
        manualTvOffActive = true
        // Cancelling here stops a repeated start from running two polling loops.
        manualTvOffKeepJob?.cancel()
        HdmiCecHelper.suppressAutoWake(getApplication())
        engine.pauseForDashboard()
        SignagePlaybackWake.setActive(getApplication(), false)

        manualTvOffKeepJob = viewModelScope.launch {
            DiagnosticLog.i("vm", "manual TV off keep-alive started (until explicit wake)")
            // This gives the power-off that follows in turnOffTv time to take effect before the
            // first poll.
            delay(3_000L)
            while (isActive && manualTvOffActive) {
                // While a wake burst or power-ensure job is running, the TV is not checked, so the
                // keep-alive never powers off a TV that is being woken on purpose.
                val wakeBusy = wakeTvBurstJob?.isActive == true || tvPowerEnsureJob?.isActive == true
                if (!wakeBusy) {
                    when (tvPower.isPoweredOn()) {
                        true -> {
                            DiagnosticLog.w("vm", "TV se encendió sola tras apagado manual — re-apagando")
                            tvPower.ensurePowerOff().onFailure {
                                DiagnosticLog.w("vm", "re-apagado falló", it)
                            }
                        }
                        // An unknown power state (null) is treated like off, and nothing is sent.
                        false, null -> Unit
                    }
                }
                delay(12_000L)
            }
            DiagnosticLog.i("vm", "manual TV off keep-alive ended")
        }
    }

    private suspend fun turnOffTv(): Result<Unit> {
        if (!AppVariant.isTv()) {
            return Result.failure(IllegalStateException("Apagado por red solo en TV"))
        }
        // The pending wake queue is cleared first so that a queued wake cannot turn the TV back on
        // right after it is powered off.
        cancelExternalTvWakeQueue()
        // The keep-alive starts before ensurePowerOff, so it stays active even when that call
        // fails, and it retries every 12 s.
        startManualTvOffKeep()
        return tvPower.ensurePowerOff().fold(
            onSuccess = { Result.success(Unit) },
            onFailure = { e ->
                when (e) {
                    is LgPairingRequiredException ->
                        DiagnosticLog.w("vm", "LG webOS pairing required")
                    is SamsungPairingRequiredException ->
                        DiagnosticLog.w("vm", "Samsung pairing required")
                    else -> DiagnosticLog.w("vm", "tv_off failed", e)
                }
                Result.failure(e)
            },
        )
    }

    /** Re-fetches the screen row and syncs TV power from it. */
    internal suspend fun reloadScreenAndSyncTvPower() {
        val deviceId = settings.ensureDeviceId { generateDeviceId() }
        // Does nothing if there is no api or no screen row for this device.
        val api = this.api ?: return
        val refreshed = api.findScreenByDevice(deviceId) ?: return
        sync.updateScreen(refreshed)
        syncTvPowerFromScreen(refreshed)
    }

    /** Reads the tv_mac_address string field from a broadcast frame. */
    private fun extractBroadcastTvMac(frame: String): String? =
        extractBroadcastStringField(frame, "tv_mac_address")

    private fun extractBroadcastStringField(frame: String, field: String): String? {
        // Captures only a quoted string value. For example, {"tv_mac_address" : " ab "} gives
        // "ab". A blank or absent value gives null.
        val re = Regex("""\"$field\"\s*:\s*\"([^\"]+)\"""")
        return re.find(frame)?.groupValues?.getOrNull(1)?.trim()?.takeIf { it.isNotBlank() }
    }

}
