package com.lanvovia.player

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanvovia.player.data.SettingsStore
import com.lanvovia.player.data.SupabaseApi
import com.lanvovia.player.domain.ScreenNotificationEvent
import com.lanvovia.player.domain.ScreenNotificationKind
import com.lanvovia.player.playback.PlaylistEngine
import com.lanvovia.player.sync.MessageManager
import com.lanvovia.player.sync.SyncManager
import com.lanvovia.player.util.DiagnosticLog
import com.lanvovia.player.util.generateDeviceId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class PlayerViewModel(application: Application) : AndroidViewModel(application) {
    private val settings = SettingsStore(application)
    private var api: SupabaseApi? = null
    /**
     * The lambda reads api on every call, so api must be assigned before sync first uses it; while
     * api is null, that call throws.
     */
    private val sync = SyncManager { api!! }
    private val engine = PlaylistEngine(application, sync)
    private val messages = MessageManager(application)

    private val _replayedAdminMessage = MutableStateFlow<String?>(null)
    private val _dismissedAlertIds = MutableStateFlow<Set<String>>(emptySet())
    /** User dismissed playback and is viewing the now-playing dashboard. */
    private val _forceIdleDashboard = MutableStateFlow(false)
    private val _suppressedAlertIds = MutableStateFlow<Set<String>>(emptySet())

    fun dismissIncomingMessage() {
        viewModelScope.launch { messages.dismissIncoming() }
    }

    fun dismissReplayedAdminMessage() {
        _replayedAdminMessage.value = null
    }

    /** Reopens the screen or banner that a notification refers to. */
    fun reopenNotification(event: ScreenNotificationEvent) {
        // Only the interactive variant reopens notifications; other builds ignore them.
        if (!AppVariant.isInteractive()) return
        when (event.kind) {
            ScreenNotificationKind.MESSAGE -> {
                val body = event.messageBody ?: return
                _replayedAdminMessage.value = body
            }
            ScreenNotificationKind.ALERT -> {
                val alertId = event.alertId ?: return
                // An alert is shown again by removing its id from both the dismissed and
                // suppressed sets, then pausing playback on the dashboard.
                clearPendingContentPrompt()
                _dismissedAlertIds.value = _dismissedAlertIds.value - alertId
                _suppressedAlertIds.value = _suppressedAlertIds.value - alertId
                _forceIdleDashboard.value = true
                engine.pauseForDashboard()
            }
            ScreenNotificationKind.PLAYLIST -> {
                clearPendingContentPrompt()
                val playlistId = event.playlistId
                if (playlistId != null) {
                    playManualPlaylist(playlistId)
                } else {
                    // With no playlist id, this leaves the dashboard and reloads the current
                    // playlists instead of switching to a manual one.
                    _forceIdleDashboard.value = false
                    viewModelScope.launch {
                        val screen = sync.state.value.screen ?: return@launch
                        val deviceId = settings.ensureDeviceId { generateDeviceId() }
                        // A failed refresh is only logged, so the items already in sync state are
                        // still handed to the engine.
                        runCatching {
                            sync.refreshPlaylists(screen.id, deviceId, cachePlaylistContent = true)
                        }.onFailure { DiagnosticLog.w("vm", "reopen playlist sync failed", it) }
                        val snap = sync.state.value
                        // An empty item list is skipped, so the engine keeps what it was playing.
                        if (snap.items.isNotEmpty()) engine.setItems(snap.items)
                    }
                }
            }
        }
    }

    /**
     * Returns false without sending if there is no screen, no screen id or no API client yet.
     */
    suspend fun sendMessageToAdmin(body: String, ownerId: String): Boolean {
        val screen = sync.state.value.screen ?: return false
        val screenId = screen.id ?: return false
        val client = api ?: return false
        return client.sendScreenMessage(screenId, ownerId, body)
    }

    /**
     * The set is unchanged if the id is already present, so repeated dismissals are harmless.
     */
    fun dismissAlert(alertId: String) { _dismissedAlertIds.value = _dismissedAlertIds.value + alertId }

    /** Stops playback and opens the dashboard. */
    fun dismissPlaybackToDashboard() {
        sync.clearManualPlaylist()
        _forceIdleDashboard.value = true
        engine.pauseForDashboard()
        viewModelScope.launch {
            val screen = sync.state.value.screen ?: return@launch
            val deviceId = settings.ensureDeviceId { generateDeviceId() }
            sync.syncAll(screen.id, deviceId)
        }
    }

    /** Plays the given playlist manually and reloads its content. */
    fun playManualPlaylist(playlistId: String) {
        _forceIdleDashboard.value = false
        sync.playManualPlaylist(playlistId)
        viewModelScope.launch {
            val screen = sync.state.value.screen ?: return@launch
            val deviceId = settings.ensureDeviceId { generateDeviceId() }
            // Force-refresh playlist content.
            runCatching { sync.refreshPlaylists(screen.id, deviceId, cachePlaylistContent = true) }
                .onFailure { DiagnosticLog.w("vm", "manual playlist load failed", it) }
            // State is read again after the refresh so the engine gets the items it just loaded.
            val snap = sync.state.value
            if (snap.items.isNotEmpty()) engine.setItems(snap.items)
        }
    }

}
