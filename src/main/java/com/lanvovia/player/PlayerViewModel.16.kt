package com.lanvovia.player

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanvovia.player.data.PlayerConfig
import com.lanvovia.player.sync.IdleDashboardLoader
import com.lanvovia.player.sync.PollIntervals
import com.lanvovia.player.sync.RealtimeSync
import com.lanvovia.player.sync.SyncManager
import com.lanvovia.player.util.DiagnosticLog
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class PlayerViewModel(application: Application) : AndroidViewModel(application) {
    private val app: Application get() = getApplication()
    private val sync = SyncManager(app)
    private val idleLoader = IdleDashboardLoader(app)
    private var realtime: RealtimeSync? = null

    private var loopsKey: String? = null
    private var heartbeatJob: Job? = null
    private var backupSyncJob: Job? = null
    private var alertPollJob: Job? = null
    private var playlistPollJob: Job? = null

    /** Ultimo nonce de refresco de dashboard visto (para detectar uno nuevo). */
    private var lastDashboardRefreshNonce: Long? = null
    /** Ultimo estado de Realtime. */
    private var lastRealtimeOk: Boolean? = null

    private fun startLoops(screenId: String, deviceId: String, cfg: PlayerConfig) {
        val key = "$screenId:$deviceId"
        // Key is "screenId:deviceId", for example "s1:d1". A repeat call with the same pair
        // returns here and leaves the running loops alone.
        if (loopsKey == key) return
        loopsKey = key

        // Stop every earlier loop before launching new ones, so two sets never poll at the same
        // time after a screen or device change.
        realtime?.stop()
        backupSyncJob?.cancel()
        heartbeatJob?.cancel()
        alertPollJob?.cancel()
        playlistPollJob?.cancel()
        // Cleared so the backup interval does not use the Realtime state of the previous pair.
        lastRealtimeOk = null

        heartbeatJob = viewModelScope.launch {
            while (isActive) {
                // Marca "online" y lee el nonce de refresco de dashboard para detectar
                // un cambio -> refrescar dashboard e imagenes del idle loop. Un fallo de
                // heartbeat NO debe tirar el loop.
                val nonce = runCatching { sync.sendFullHeartbeat(deviceId) }
                    .onFailure { DiagnosticLog.w("vm", "heartbeat failed", it) }
                    .getOrNull()
                if (nonce != null) {
                    val prev = lastDashboardRefreshNonce
                    lastDashboardRefreshNonce = nonce
                    // The first nonce read only sets the baseline. A refresh needs an earlier
                    // nonce and a strictly larger new one.
                    if (prev != null && nonce > prev) {
                        val ownerId = sync.state.value.screen?.ownerId
                        // Without an owner on the synced screen there is no dashboard to refresh,
                        // so the nonce is recorded but not acted on.
                        if (!ownerId.isNullOrBlank()) {
                            DiagnosticLog.i("vm", "dashboard refresh nonce $prev->$nonce")
                            // Fuerza refresco del dashboard e imagenes.
                            runCatching { idleLoader.refresh() }
                        }
                    }
                }
                // Revisa comandos pendientes (wake_tv) cada heartbeat.
                runCatching { maybeApplyPendingWakeTv(deviceId) }
                    .onFailure { DiagnosticLog.w("vm", "pending wake_tv check failed", it) }
                // 90s entre heartbeats.
                delay(90_000)
            }
        }

        attachRealtimeSync(screenId, deviceId, cfg)
        // Vigila el estado de Realtime para adaptar el intervalo de backup sync.
        startRealtimeModeWatch()

        backupSyncJob = viewModelScope.launch {
            // A failed initial sync is only logged. The checks and the loop below still run.
            runCatching { sync.syncAll(screenId, deviceId) }
                .onFailure { DiagnosticLog.e("vm", "initial sync failed", it) }
            // Chequeo de actualizacion pendiente al arrancar.
            runCatching { maybeApplyPendingUpdate() }
                .onFailure { DiagnosticLog.w("vm", "pending update check failed", it) }
            // Chequeo de wake_tv pendiente al arrancar.
            runCatching { maybeApplyPendingWakeTv(deviceId) }
                .onFailure { DiagnosticLog.w("vm", "pending wake_tv check failed", it) }
            // Programaciones de encendido/apagado de la TV: sync inicial + runner.
            runCatching { loadTvPowerSchedules(screenId) }
                .onFailure { DiagnosticLog.w("vm", "tv power schedules load failed", it) }
            // Runs even if loading the schedules failed.
            restartTvPowerScheduleRunner()
            while (isActive) {
                // Delay comes first because syncAll just ran. The interval is read again each
                // cycle, so it follows changes in the Realtime state.
                delay(PollIntervals.backupSyncMs(isRealtimeOk()))
                runCatching { runBackupSync(screenId, deviceId) }
                    .onFailure { DiagnosticLog.w("vm", "backup sync failed", it) }
                // Revisa cada ciclo si hay una actualizacion pendiente.
                runCatching { maybeApplyPendingUpdate() }
                    .onFailure { DiagnosticLog.w("vm", "pending update check failed", it) }
                // Revisa cada ciclo si hay un wake_tv pendiente.
                runCatching { maybeApplyPendingWakeTv(deviceId) }
                    .onFailure { DiagnosticLog.w("vm", "pending wake_tv check failed", it) }
            }
        }

        alertPollJob?.cancel()
        alertPollJob = viewModelScope.launch {
            while (isActive) {
                runCatching { refreshAlertsFast(screenId) }
                    .onFailure { DiagnosticLog.w("vm", "alert poll failed", it) }
                // Poll first, then wait, so alerts are fetched as soon as the loops start.
                delay(alertPollIntervalMs())
            }
        }
        // Poll ligero de cambios de playlist, en paralelo a Realtime.
        playlistPollJob = viewModelScope.launch {
            while (isActive) {
                runCatching { refreshPlaylistsFast(screenId, deviceId) }
                    .onFailure { DiagnosticLog.w("vm", "playlist poll failed", it) }
                delay(playlistPollIntervalMs())
            }
        }
    }

}
