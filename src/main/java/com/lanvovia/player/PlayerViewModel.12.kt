package com.lanvovia.player

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanvovia.player.data.PlayerConfig
import com.lanvovia.player.data.SettingsStore
import com.lanvovia.player.data.SupabaseApi
import com.lanvovia.player.data.model.ScreenRow
import com.lanvovia.player.sync.IdleDashboardLoader
import com.lanvovia.player.sync.MessageManager
import com.lanvovia.player.sync.SyncManager
import com.lanvovia.player.util.DiagnosticLog
import com.lanvovia.player.util.generateDeviceId
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class PlayerViewModel(application: Application) : AndroidViewModel(application) {

    private val settings = SettingsStore(application)
    private var api: SupabaseApi? = null

    private val sync = SyncManager(
        context = application,
        scope = viewModelScope,
        getDeviceId = { settings.ensureDeviceId { generateDeviceId() } },
    )
    private val messages = MessageManager(
        scope = viewModelScope,
        getApi = { api },
        getScreenId = { sync.state.value.screen?.id },
        getDeviceId = { settings.ensureDeviceId { generateDeviceId() } },
    )
    private val idleLoader = IdleDashboardLoader(sync)

    private var config: PlayerConfig? = null
    private var pairingPollJob: Job? = null

    private suspend fun refreshAlertsFast(screenId: String) {
        sync.refreshAlerts(screenId)
        // Alerts are already refreshed, so a pending-message failure is ignored and does not undo
        // them.
        runCatching { messages.refreshPending() }
    }

    private suspend fun refreshPlaylistsFast(screenId: String, deviceId: String) {
        sync.refreshPlaylists(screenId, deviceId)
    }

    private fun updatePairingPoll(screen: ScreenRow?, paired: Boolean) {
        // Cancel any previous poll first so at most one poll runs per view model; a paired or
        // missing screen leaves none running.
        pairingPollJob?.cancel()
        pairingPollJob = null
        if (paired || screen == null) return
        val screenId = screen.id
        // Cada 5 s comprueba si la pantalla ya tiene propietario y, si es así,
        // carga su configuración y contenido.
        pairingPollJob = viewModelScope.launch {
            while (isActive) {
                // The delay sits outside the try, so cancelling the job here ends the loop instead
                // of being logged.
                delay(5_000)
                try {
                    // With no API yet, skip this round and check again after the next 5 s wait.
                    val a = api ?: continue
                    val deviceId = settings.ensureDeviceId { generateDeviceId() }
                    val updated = a.findScreenByDevice(deviceId) ?: continue
                    // A null or blank owner counts as still unpaired, so polling goes on.
                    if (!updated.ownerId.isNullOrBlank()) {
                        sync.updateScreen(updated)
                        bindAuxServices(updated)
                        // Realtime sync is attached only when a config has been set.
                        config?.let { attachRealtimeSync(screenId, deviceId, it) }
                        sync.refreshPlaylists(screenId, deviceId)
                        runCatching { idleLoader.refresh() }
                        runCatching { maybeApplyPendingUpdate() }
                        DiagnosticLog.i("vm", "Emparejada vía poll")
                    }
                } catch (e: Throwable) {
                    DiagnosticLog.w("vm", "pairing poll failed", e)
                }
            }
        }
    }

}
