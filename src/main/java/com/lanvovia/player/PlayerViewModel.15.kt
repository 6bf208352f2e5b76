package com.lanvovia.player

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanvovia.player.data.PlayerConfig
import com.lanvovia.player.sync.RealtimeSync
import com.lanvovia.player.sync.SyncManager
import com.lanvovia.player.util.PdiShowHelper
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

class PlayerViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Requires the application to be a GvtPlayerApp; any other Application type throws
     * ClassCastException here.
     */
    val sync: SyncManager = (application as GvtPlayerApp).syncManager
    private var realtime: RealtimeSync? = null

    // Pide a la actividad que pase al frente (variante no PDI).
    private val _bringToFront = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /**
     * Callbacks and the sync itself run in viewModelScope, so they stop when this ViewModel is
     * cleared. Unknown commands are ignored.
     */
    private fun attachRealtimeSync(screenId: String, deviceId: String, cfg: PlayerConfig) {
        // Stops the previous subscription first so that old callbacks don't keep firing alongside
        // the new one.
        realtime?.stop()
        // Owner is read once, at attach time. It is null if no screen is loaded yet and is not
        // updated afterwards.
        val ownerId = sync.state.value.screen?.ownerId
        realtime = RealtimeSync(
            url = cfg.supabaseUrl,
            anonKey = cfg.supabaseKey,
            screenId = screenId,
            ownerId = ownerId,
            onConnected = {
                viewModelScope.launch { onScreenConnected(screenId, deviceId) }
            },
            onPlaylistChanged = {
                viewModelScope.launch { onScreenChanged(screenId) }
            },
            onPlaylistItemChanged = {
                viewModelScope.launch { onDeviceChanged(screenId, deviceId) }
            },
            onReconnected = {
                viewModelScope.launch { onRealtimeRestored() }
            },
            onCommand = { command, payload ->
                when (command) {
                    "refresh_playlists" -> viewModelScope.launch { refreshPlaylists(screenId, deviceId) }
                    "refresh_dashboard" -> viewModelScope.launch { refreshDashboard() }
                    "refresh_alerts" -> viewModelScope.launch { refreshAlerts(screenId) }
                    "bring_to_front" -> {
                        // The PDI variant shows its own notice instead of signalling the activity.
                        if (AppVariant.isPdi()) {
                            PdiShowHelper.show(
                                getApplication<Application>(),
                                PdiShowHelper.Payload(title = "Player Demo PDI", message = "Contenido nuevo")
                            )
                        } else {
                            // Never suspends. With no collector, or with the single buffer slot
                            // already full, this signal is dropped because there is no replay.
                            _bringToFront.tryEmit(Unit)
                        }
                        // Runs in both variants, after the local show or emit.
                        viewModelScope.launch { bringToFront(screenId, deviceId) }
                    }
                    "update_app" -> viewModelScope.launch { updateApp() }
                    "tv_off" -> viewModelScope.launch { turnTvOff() }
                    "tv_set_input" -> viewModelScope.launch { setTvInput(payload) }
                    "wake_tv" -> scheduleWakeTvBurst(deviceId, frame = payload)
                    "tv_power_config" -> viewModelScope.launch { applyTvPowerConfig() }
                    "tv_power_schedule_refresh" -> viewModelScope.launch { refreshTvPowerSchedule(screenId) }
                    "tv_query_state" -> viewModelScope.launch { queryTvState() }
                    "tv_discover_mac" -> viewModelScope.launch { discoverTvMac() }
                    "tv_pair" -> viewModelScope.launch { pairTv() }
                    "tv_set_volume" -> viewModelScope.launch { setTvVolume(payload) }
                    "clear_cache" -> viewModelScope.launch { clearCache(screenId, deviceId) }
                    else -> Unit
                }
            }
        ).also { it.start(viewModelScope) }
    }
}
