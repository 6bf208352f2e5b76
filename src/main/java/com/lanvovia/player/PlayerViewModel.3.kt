package com.lanvovia.player

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanvovia.player.data.PendingContentKind
import com.lanvovia.player.data.PendingContentPrompt
import com.lanvovia.player.data.PlayerConfig
import com.lanvovia.player.data.model.AlertRow
import com.lanvovia.player.data.model.IdleDashboardData
import com.lanvovia.player.data.model.ScreenMessageRow
import com.lanvovia.player.domain.ScreenNotificationEvent
import com.lanvovia.player.domain.ScreenNotificationHistory
import com.lanvovia.player.playback.PlaybackState
import com.lanvovia.player.playback.PlaylistEngine
import com.lanvovia.player.sync.PlayerSnapshot
import com.lanvovia.player.sync.SyncManager
import com.lanvovia.player.util.ContentReminderSound
import com.lanvovia.player.util.DiagnosticLog
import com.lanvovia.player.util.SignagePlaybackWake
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class PlayerViewModel(application: Application) : AndroidViewModel(application) {
    private val _screenNotifications = MutableStateFlow<List<ScreenNotificationEvent>>(emptyList())

    private val _replayedAdminMessage = MutableStateFlow("")

    private val _phase = MutableStateFlow<AppPhase>(AppPhase.Loading)

    private val _bringToFront = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    private val _confirmedAlerts = MutableStateFlow<Set<String>>(emptySet())

    private val _confirmedCycles = MutableStateFlow<Set<String>>(emptySet())

    private val _dismissedAlertIds = MutableStateFlow<Set<String>>(emptySet())

    private val _forceIdleDashboard = MutableStateFlow(false)

    private val _suppressedAlertIds = MutableStateFlow<Set<String>>(emptySet())

    private val _pendingContentPrompt = MutableStateFlow<PendingContentPrompt?>(null)

    val sync = SyncManager(application)
    private val engine = PlaylistEngine()
    private val notificationHistory = ScreenNotificationHistory(application)
    val screenNotifications: StateFlow<List<ScreenNotificationEvent>> = _screenNotifications
    val replayedAdminMessage: StateFlow<String> = _replayedAdminMessage
    val phase: StateFlow<AppPhase> = _phase
    val bringToFront: SharedFlow<Unit> = _bringToFront
    val confirmedAlerts: StateFlow<Set<String>> = _confirmedAlerts
    val confirmedCycles: StateFlow<Set<String>> = _confirmedCycles
    val dismissedAlertIds: StateFlow<Set<String>> = _dismissedAlertIds
    val forceIdleDashboard: StateFlow<Boolean> = _forceIdleDashboard
    val suppressedAlertIds: StateFlow<Set<String>> = _suppressedAlertIds
    val pendingContentPrompt: StateFlow<PendingContentPrompt?> = _pendingContentPrompt

    val syncState: StateFlow<PlayerSnapshot> = sync.state
    val playbackState: StateFlow<PlaybackState> = engine.state
    val playlistEngine: PlaylistEngine = engine
    val incomingMessage: StateFlow<ScreenMessageRow?> = sync.incomingMessage
    val idleDashboard: StateFlow<IdleDashboardData?> = sync.idleDashboard
    val playerConfig: Flow<PlayerConfig> = sync.config
    val hiddenConfigOpen: StateFlow<Boolean> = sync.hiddenConfigOpen
    val tvWatchdogEnabled: StateFlow<Boolean> = sync.tvWatchdogEnabled
    val autoUpdateEnabled: StateFlow<Boolean> = sync.autoUpdateEnabled
    val showTvAutoUpdatePrompt: StateFlow<Boolean> = sync.showTvAutoUpdatePrompt

    private var prevLiveAlertIds: Set<String> = emptySet()

    private var prevActivePlaylistIdsKey: String? = null

    private var prevManualPlaylistId: String? = null

    private var suppressInitialContentDetection = false

    private var manualTvOffActive = false

    private var contentReminderJob: Job? = null


    /**
     * Keeps the engine's items current on every snapshot, but starts playback only when playlists
     * are active, the dashboard is not forced and no playlist prompt is waiting.
     */
    private fun applySyncPlayback(snap: PlayerSnapshot) {
        // While the TV is manually off, items still update but playback stays paused and the wake
        // hold is released.
        if (manualTvOffActive) {
            engine.updateItemsQuietly(snap.items)
            engine.pauseForDashboard()
            SignagePlaybackWake.setActive(getApplication(), false)
            return
        }
        val pendingPlaylist = _pendingContentPrompt.value?.kind == PendingContentKind.PLAYLIST
        val shouldPlay =
            snap.activePlaylistIds.isNotEmpty() &&
                !_forceIdleDashboard.value &&
                !pendingPlaylist
        if (!shouldPlay) {
            engine.updateItemsQuietly(snap.items)
            engine.pauseForDashboard()
            // Once no playlist is active, the forced dashboard is lifted so the next assignment is
            // not held back by a stale flag.
            if (snap.activePlaylistIds.isEmpty()) {
                _forceIdleDashboard.value = false
            }
        } else if (snap.items.isNotEmpty()) {
            engine.setItems(snap.items)
        } else {
            // An empty item list while playing is only recorded, so setItems is never called with
            // nothing to play.
            engine.updateItemsQuietly(snap.items)
        }
    }

    /**
     * Compares this snapshot with the previous one and raises a prompt or a bring-to-front only
     * for newly live alerts, changed playlist sets and new manual playlists.
     */
    private fun detectContentBringToFront(snap: PlayerSnapshot) {
        val liveIds = snap.alerts.filter { isLiveAlert(it) }.map { it.id }.toSet()
        val playlistKey = snap.activePlaylistIds.joinToString(",")

        // The first snapshot after arming this flag only sets the baseline, so content already
        // present is not announced.
        if (suppressInitialContentDetection) {
            suppressInitialContentDetection = false
            prevLiveAlertIds = liveIds
            prevActivePlaylistIdsKey = playlistKey
            prevManualPlaylistId = snap.manualPlaylistId
            return
        }

        if (liveIds.isNotEmpty() && liveIds != prevLiveAlertIds) {
            val newIds = liveIds - prevLiveAlertIds
            // Several alerts may go live at once, but only the first new one in snapshot order is
            // recorded and announced.
            snap.alerts.firstOrNull { it.id in newIds }?.let { alert ->
                if (AppVariant.isInteractive()) {
                    notificationHistory.recordAlert(alert)
                }
                if (useTeacherConfirmFlow()) {
                    queuePendingAlert(alert)
                } else {
                    // Every live alert id is undismissed, not only the new ones, so alerts
                    // dismissed earlier show again with the new one.
                    _dismissedAlertIds.value = _dismissedAlertIds.value - liveIds
                    engine.pauseForDashboard()
                    requestBringToFront("Nuevo aviso", alert.message.ifBlank { "Aviso" })
                }
            }
        }
        // The baseline is updated even when nothing was announced, so an alert that drops out and
        // later returns counts as new again.
        prevLiveAlertIds = liveIds

        // The key depends on id order, so the same playlists in a different order count as a
        // change. Clearing all playlists updates the key silently, so assigning the same set again
        // is announced.
        if (playlistKey != prevActivePlaylistIdsKey && snap.activePlaylistIds.isNotEmpty()) {
            if (AppVariant.isInteractive()) {
                val name =
                    snap.activePlaylistIds.mapNotNull { snap.playlistMeta[it]?.name }.firstOrNull()
                notificationHistory.recordPlaylist(
                    title = name ?: "Nueva lista",
                    detail = name?.let { "Lista: $it" } ?: "Contenido asignado desde el panel",
                    playlistId = snap.activePlaylistIds.firstOrNull(),
                )
            }
            // A manual playlist skips the confirm prompt and brings the screen forward at once.
            if (useTeacherConfirmFlow() && snap.manualPlaylistId == null) {
                queuePendingPlaylist(snap, playlistKey)
            } else {
                _forceIdleDashboard.value = false
                requestBringToFront("Nuevo contenido", "Se ha asignado contenido para reproducir")
            }
        }
        prevActivePlaylistIdsKey = playlistKey

        if (AppVariant.isInteractive() &&
            snap.manualPlaylistId != prevManualPlaylistId &&
            snap.manualPlaylistId != null
        ) {
            // A manual playlist overrides any pending prompt and stops its reminders.
            clearPendingContentPrompt()
            _forceIdleDashboard.value = false
            requestBringToFront("Lista manual", "Reproduciendo lista seleccionada")
        }
        prevManualPlaylistId = snap.manualPlaylistId
    }

    private fun useTeacherConfirmFlow(): Boolean = AppVariant.isInteractive()

    private fun queuePendingAlert(alert: AlertRow) {
        // The alert stays hidden until the prompt is accepted. acceptPendingContent removes it
        // from this set.
        _suppressedAlertIds.value = _suppressedAlertIds.value + alert.id
        engine.pauseForDashboard()
        _forceIdleDashboard.value = true
        queuePendingContent(
            PendingContentPrompt(
                kind = PendingContentKind.ALERT,
                alertId = alert.id,
                headline = "Tienes un aviso",
                detail = alert.message.take(160).ifBlank { "Nuevo aviso del administrador" },
            ),
        )
        requestBringToFront("Tienes un aviso", "Pulsa Ver en la pantalla del aula")
    }

    private fun queuePendingPlaylist(
        snap: PlayerSnapshot,
        playlistKey: String,
    ) {
        engine.pauseForDashboard()
        _forceIdleDashboard.value = true
        engine.updateItemsQuietly(snap.items)
        val name = snap.activePlaylistIds.mapNotNull { snap.playlistMeta[it]?.name }.firstOrNull()
        queuePendingContent(
            PendingContentPrompt(
                kind = PendingContentKind.PLAYLIST,
                playlistKey = playlistKey,
                headline = "Tienes una lista",
                detail = name?.let { "Lista: $it" } ?: "Nuevo contenido asignado desde el panel",
            ),
        )
        requestBringToFront("Tienes una lista", "Pulsa Ver en la pantalla del aula")
    }

    private fun queuePendingContent(prompt: PendingContentPrompt) {
        // Cancelling first leaves at most one reminder loop running, always for the newest prompt.
        contentReminderJob?.cancel()
        _pendingContentPrompt.value = prompt
        startContentReminders(prompt)
    }

    // Plays the reminder up to three times, one minute apart, while the prompt is still pending.
    private fun startContentReminders(initial: PendingContentPrompt) {
        val ctx = getApplication<Application>()
        contentReminderJob =
            viewModelScope.launch {
                // Plays at 0, 1 and 2 minutes, with reminderCount 1, 2 and 3. No wait follows the
                // third play.
                repeat(3) { index ->
                    val current = _pendingContentPrompt.value ?: return@launch
                    ContentReminderSound.play(ctx, current.headline, current.detail)
                    _pendingContentPrompt.value = current.copy(reminderCount = index + 1)
                    DiagnosticLog.i("contentPrompt", "reminder ${index + 1}/3 kind=${current.kind}")
                    if (index < 2) {
                        delay(60_000)
                        // Checked after each wait so a prompt cleared during the delay gets no
                        // further sound.
                        if (_pendingContentPrompt.value == null) return@launch
                    }
                }
            }
    }

    private fun clearPendingContentPrompt() {
        contentReminderJob?.cancel()
        contentReminderJob = null
        _pendingContentPrompt.value = null
    }

    /**
     * Does nothing when no prompt is pending, so repeated accepts are harmless.
     */
    fun acceptPendingContent() {
        val prompt = _pendingContentPrompt.value ?: return
        contentReminderJob?.cancel()
        contentReminderJob = null
        _pendingContentPrompt.value = null
        when (prompt.kind) {
            PendingContentKind.ALERT -> {
                prompt.alertId?.let { id ->
                    _suppressedAlertIds.value = _suppressedAlertIds.value - id
                }
                // An accepted alert is shown on the dashboard, so playback stays paused.
                _forceIdleDashboard.value = true
                engine.pauseForDashboard()
            }
            PendingContentKind.PLAYLIST -> {
                _forceIdleDashboard.value = false
                val snap = sync.state.value
                if (snap.items.isNotEmpty()) {
                    engine.setItems(snap.items)
                } else {
                    // Items may not have synced yet. This waits for the first snapshot that has
                    // items, then starts playback.
                    viewModelScope.launch {
                        val ready = sync.state.first { it.items.isNotEmpty() }
                        engine.setItems(ready.items)
                    }
                }
            }
        }
        DiagnosticLog.i("contentPrompt", "accepted kind=${prompt.kind}")
    }

}
