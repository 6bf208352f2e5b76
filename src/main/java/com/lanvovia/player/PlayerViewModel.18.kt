package com.lanvovia.player

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanvovia.player.data.SettingsStore
import com.lanvovia.player.playback.PlaylistEngine
import com.lanvovia.player.sync.MessageManager
import com.lanvovia.player.sync.SyncManager
import com.lanvovia.player.util.DiagnosticLog
import com.lanvovia.player.util.generateDeviceId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class PlayerViewModel(application: Application) : AndroidViewModel(application) {

private val settings = SettingsStore(application)

private val sync = SyncManager(settings)

private val engine = PlaylistEngine(sync.state, viewModelScope)

private val messages = MessageManager()

private val _forceIdleDashboard = MutableStateFlow(false)
/**
 * Pushes other than alert, chat and unknown types fall through to open playlistId once their
 * refreshes finish. Refresh failures are logged, not rethrown.
 */
fun handlePdiPushOpen(type: String, playlistId: String?) {
    viewModelScope.launch {
        // Read once per push. If it is null, every screen refresh is skipped, but a playlist may
        // still be opened below.
        val screenId = sync.state.value.screen?.id
        val deviceId = settings.ensureDeviceId { generateDeviceId() }
        when (type) {
            "refresh_playlists" -> {
                if (screenId != null) try {
                    refreshPlaylistsFast(screenId, deviceId)
                } catch (e: Throwable) {
                    DiagnosticLog.w("vm", "pdi playlist refresh failed", e)
                }
            }
            "alert" -> {
                if (screenId != null) try {
                    refreshAlertsFast(screenId)
                } catch (e: Throwable) {
                    DiagnosticLog.w("vm", "pdi alert refresh failed", e)
                }
                return@launch
            }
            "chat" -> {
                try {
                    messages.refreshPending()
                } catch (e: Throwable) {
                    DiagnosticLog.w("vm", "pdi chat refresh failed", e)
                }
                return@launch
            }
            "bring_to_front", "pdi_show", "" -> {
                if (screenId != null) {
                    // Separate try blocks, so a failed playlist refresh still lets the alert
                    // refresh run.
                    try { refreshPlaylistsFast(screenId, deviceId) } catch (e: Throwable) {
                        DiagnosticLog.w("vm", "pdi push playlist refresh failed", e)
                    }
                    try { refreshAlertsFast(screenId) } catch (e: Throwable) {
                        DiagnosticLog.w("vm", "pdi push alert refresh failed", e)
                    }
                }
            }
            else -> {
                // Unknown push types refresh everything quietly and open no playlist.
                if (screenId != null) {
                    runCatching { refreshPlaylistsFast(screenId, deviceId) }
                    runCatching { refreshAlertsFast(screenId) }
                }
                return@launch
            }
        }
        // Blank or null ids open nothing; the refresh alone stands.
        if (!playlistId.isNullOrBlank()) {
            playManualPlaylist(playlistId)
        }
    }
}

fun stopManualPlaylist() {
    sync.clearManualPlaylist()
    // The local stop takes effect at once. The server sync below runs later and is skipped when no
    // screen is known.
    _forceIdleDashboard.value = true
    engine.pauseForDashboard()
    viewModelScope.launch {
        val screen = sync.state.value.screen ?: return@launch
        val deviceId = settings.ensureDeviceId { generateDeviceId() }
        sync.syncAll(screen.id, deviceId)
    }
}

}
