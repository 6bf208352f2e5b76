package com.lanvovia.player

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanvovia.player.cache.CacheManager
import com.lanvovia.player.data.PendingContentPrompt
import com.lanvovia.player.data.PlayerConfig
import com.lanvovia.player.data.SettingsStore
import com.lanvovia.player.data.TouchWakeMode
import com.lanvovia.player.data.model.TvPowerScheduleRow
import com.lanvovia.player.domain.ScreenNotificationEvent
import com.lanvovia.player.domain.ScreenNotificationHistory
import com.lanvovia.player.domain.TvPowerScheduleRunner
import com.lanvovia.player.playback.PlaylistEngine
import com.lanvovia.player.sync.IdleDashboardLoader
import com.lanvovia.player.sync.MessageManager
import com.lanvovia.player.sync.SyncManager
import com.lanvovia.player.util.DiagnosticLog
import com.lanvovia.player.util.PlaybackWakeGuard
import com.lanvovia.player.util.TvPowerController
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * ViewModel del reproductor: sincronización, playlist, caché y encendido de la TV.
 */
class PlayerViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Reading this before it is first assigned throws UninitializedPropertyAccessException.
     */
    private lateinit var config: PlayerConfig

    private val settings = SettingsStore(app)

    /** Encendido del monitor según el calendario de la pantalla. */
    private val tvPower = TvPowerController(app, settings)

    /** Último trabajo de encendido lanzado; se cancela al lanzar otro. */
    private var tvPowerEnsureJob: Job? = null
    private val cache = CacheManager(app)
    private val sync = SyncManager(cache, app)
    private val engine = PlaylistEngine(viewModelScope)
    private val messages = MessageManager()
    private val idleLoader = IdleDashboardLoader()
    private val notificationHistory = ScreenNotificationHistory()
    val screenNotifications: StateFlow<List<ScreenNotificationEvent>> = notificationHistory.events

    private val _replayedAdminMessage = MutableStateFlow<String?>(null)
    val replayedAdminMessage: StateFlow<String?> = _replayedAdminMessage.asStateFlow()

    private val _touchWakeMode = MutableStateFlow(TouchWakeMode.AUTO)
    val touchWakeMode: StateFlow<TouchWakeMode> = _touchWakeMode.asStateFlow()

    /**
     * This starts from the app variant and is replaced by the stored setting once the collector at
     * init emits.
     */
    private val _touchSignageMode = MutableStateFlow(AppVariant.isTouch())
    val touchSignageMode: StateFlow<Boolean> = _touchSignageMode.asStateFlow()

    /** Ids de alertas descartadas en esta sesión. */
    private val _dismissedAlertIds = MutableStateFlow<Set<String>>(emptySet())
    val dismissedAlertIds: StateFlow<Set<String>> = _dismissedAlertIds.asStateFlow()

    /** Fuerza mostrar el dashboard de espera. */
    private val _forceIdleDashboard = MutableStateFlow(false)
    val forceIdleDashboard: StateFlow<Boolean> = _forceIdleDashboard.asStateFlow()

    /** Ids de alertas suprimidas. */
    private val _suppressedAlertIds = MutableStateFlow<Set<String>>(emptySet())
    val suppressedAlertIds: StateFlow<Set<String>> = _suppressedAlertIds.asStateFlow()

    private val _pendingContentPrompt = MutableStateFlow<PendingContentPrompt?>(null)
    val pendingContentPrompt: StateFlow<PendingContentPrompt?> = _pendingContentPrompt.asStateFlow()

    /** Alertas ya confirmadas en esta sesión. */
    private val _confirmedAlerts = MutableStateFlow<Set<String>>(emptySet())

    val confirmedAlerts: StateFlow<Set<String>> = _confirmedAlerts.asStateFlow()
    /** Ciclos de alerta ya confirmados. */
    private val _confirmedCycles = MutableStateFlow<Set<String>>(emptySet())

    val confirmedCycles: StateFlow<Set<String>> = _confirmedCycles.asStateFlow()

    private val _phase = MutableStateFlow(AppPhase.LOADING)
    val phase: StateFlow<AppPhase> = _phase.asStateFlow()

    /** Pide traer la actividad al frente. */
    private val _bringToFront = MutableSharedFlow<Unit>(extraBufferCapacity = 4)
    val bringToFront: SharedFlow<Unit> = _bringToFront.asSharedFlow()

    /** Estados de UI derivados. */
    val syncState = sync.state
    val playbackState = engine.state
    val playlistEngine = engine
    val incomingMessage = messages.incoming
    val idleDashboard = idleLoader.data
    val playerConfig = settings.config
    private val _hiddenConfigOpen = MutableStateFlow(false)
    val hiddenConfigOpen: StateFlow<Boolean> = _hiddenConfigOpen.asStateFlow()

    private val _tvWatchdogEnabled = MutableStateFlow(true)
    val tvWatchdogEnabled: StateFlow<Boolean> = _tvWatchdogEnabled.asStateFlow()

    private val _autoUpdateEnabled = MutableStateFlow(false)
    val autoUpdateEnabled: StateFlow<Boolean> = _autoUpdateEnabled.asStateFlow()

    private val _showTvAutoUpdatePrompt = MutableStateFlow(false)

    val showTvAutoUpdatePrompt: StateFlow<Boolean> = _showTvAutoUpdatePrompt.asStateFlow()

    private val updateInProgress = AtomicBoolean(false)

    /** Ids de alertas vivas en la lectura anterior. */
    private var prevLiveAlertIds: Set<String> = emptySet()
    /** Clave de los ids de playlists activas en la lectura anterior; vacía al inicio. */
    private var prevActivePlaylistIdsKey: String = ""

    /** Calendarios de encendido de la TV. */
    private var tvPowerSchedules: List<TvPowerScheduleRow> = emptyList()

    private val tvPowerScheduleRunner = TvPowerScheduleRunner(
        viewModelScope,
        {
            if (AppVariant.isTv()) {
                clearManualTvOffKeep()
                reloadScreenAndSyncTvPower()
                // A blank or whitespace-only MAC becomes null, so ensureTvPowerForMac gets either
                // a trimmed address or null, never an empty string.
                val mac = sync.state.value.screen?.tvMacAddress?.trim()?.ifBlank { null }
                // Only one power-on job runs at a time. The previous job is cancelled before a new
                // one starts, and the join makes this schedule callback wait for the new job to
                // finish.
                tvPowerEnsureJob?.cancel()
                tvPowerEnsureJob = viewModelScope.launch { ensureTvPowerForMac(mac) }
                tvPowerEnsureJob?.join()
            }
        },
        {
            if (AppVariant.isTv()) {
                clearManualTvOffKeep()
                reloadScreenAndSyncTvPower()
                tvPowerEnsureJob?.cancel()
                // This is the same cancel, launch and join sequence as the MAC variant, but it
                // calls ensureTvPower with no address.
                tvPowerEnsureJob = viewModelScope.launch { ensureTvPower() }
                tvPowerEnsureJob?.join()
            }
        },
        {
            if (AppVariant.isTv()) {
                // A failed state query is only logged, so the exception never reaches the schedule
                // runner.
                runCatching { queryAndReportTvState() }
                    .onFailure { DiagnosticLog.w("vm", "tv schedule verify failed", it) }
            }
        },
    )

    /**
     * This starts true and stays so until some code clears it.
     */
    private var suppressInitialContentDetection = true

    init {
        sync.attachScope(viewModelScope)
        // The engine hooks are installed before any collector below is launched.
        engine.setCacheEnsurer { item -> sync.ensureItemCached(item) }
        engine.setOnItemFinished { item -> sync.cacheAfterPlayback(item) }
        viewModelScope.launch {
            settings.touchWakeMode.collect { onTouchWakeModeChanged(it) }
        }
        viewModelScope.launch {
            settings.touchSignageMode.collect { onTouchSignageModeChanged(it) }
        }
        if (AppVariant.isTouch()) {
            // These lambdas read the current values on each call, not a copy taken at start.
            PlaybackWakeGuard.start(
                viewModelScope,
                getApplication<Application>(),
                { isPlaybackWakeActive() },
                { _touchSignageMode.value },
                { settings.touchWakeMode.first() },
            )
            viewModelScope.launch {
                // distinctUntilChanged compares the whole Triple by equality, so the idle
                // dashboard is re-evaluated only when playback, the snapshot or the force flag
                // actually changes.
                combine(engine.state, sync.state, _forceIdleDashboard) { playback, snapshot, forceIdle ->
                    Triple(playback, snapshot, forceIdle)
                }
                    .distinctUntilChanged()
                    .collect { onIdleDashboardInputs(it) }
            }
            viewModelScope.launch {
                combine(_touchSignageMode, sync.state) { signage, snapshot -> signage to snapshot }
                    .distinctUntilChanged()
                    .collect { onTouchSignageInputs(it) }
            }
        }
        viewModelScope.launch {
            // collectLatest cancels an unfinished handler when the setting toggles again, so only
            // the latest value is applied to completion.
            settings.autoUpdateEnabled.collectLatest { onAutoUpdateEnabledChanged(it) }
        }
        if (AppVariant.isTv()) {
            val application = getApplication<Application>()
            viewModelScope.launch {
                settings.tvWatchdogEnabled.collectLatest {
                    applyTvWatchdogEnabled(it, application)
                }
            }
            viewModelScope.launch {
                combine(phase, settings.autoUpdatePrompted) { currentPhase, prompted -> currentPhase to prompted }
                    .collect { onAutoUpdatePrompt(it) }
            }
        }
        viewModelScope.launch {
            settings.config.collectLatest { applyPlayerConfig(it) }
        }
        viewModelScope.launch {
            // collectLatest drops a scheduling pass still running when a newer snapshot arrives.
            // Snapshots without a screen are skipped, so the runner keeps its last schedule.
            sync.state.collectLatest { snapshot ->
                if (snapshot.screen != null) {
                    syncScheduleRunner(snapshot)
                }
            }
        }
        viewModelScope.launch {
            incomingMessage.collectLatest { msg -> onIncomingMessage(msg) }
        }
    }

}
