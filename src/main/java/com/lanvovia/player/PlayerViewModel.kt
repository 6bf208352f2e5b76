/*
 * Runs the player screen as an Android ViewModel. A saved config boots the device against the
 * backend, registers or loads its screen row, and starts heartbeat, realtime, backup-sync, alert
 * and playlist loops keyed by screen and device. Each PlayerSnapshot from SyncManager then passes
 * through one collector. It moves pairing forward, spots new alerts and playlists, and decides
 * whether PlaylistEngine plays or pauses for the dashboard. TV builds also copy the screen row's
 * TV settings into SettingsStore and drive TvPowerController from broadcast commands, pending wake
 * flags, a schedule runner and a keeper that fights the TV turning itself back on. Several string
 * keys make repeated boot, loop and binding calls return early until rebootConnection or
 * onboarding clears them.
 */
package com.lanvovia.player

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanvovia.player.cache.CacheManager
import com.lanvovia.player.data.PendingContentKind
import com.lanvovia.player.data.PendingContentPrompt
import com.lanvovia.player.data.PlayerConfig
import com.lanvovia.player.data.SettingsStore
import com.lanvovia.player.data.SupabaseApi
import com.lanvovia.player.data.TouchWakeMode
import com.lanvovia.player.data.TvBrand
import com.lanvovia.player.data.model.AlertRow
import com.lanvovia.player.data.model.IdleDashboardData
import com.lanvovia.player.data.model.ScreenMessageRow
import com.lanvovia.player.data.model.ScreenRow
import com.lanvovia.player.data.model.TvPowerScheduleRow
import com.lanvovia.player.domain.ScreenNotificationEvent
import com.lanvovia.player.domain.ScreenNotificationHistory
import com.lanvovia.player.domain.ScreenNotificationKind
import com.lanvovia.player.domain.TvPowerScheduleRunner
import com.lanvovia.player.playback.PlaybackState
import com.lanvovia.player.playback.PlaylistEngine
import com.lanvovia.player.sync.IdleDashboardLoader
import com.lanvovia.player.sync.MessageManager
import com.lanvovia.player.sync.PlayerSnapshot
import com.lanvovia.player.sync.PollIntervals
import com.lanvovia.player.sync.RealtimeSync
import com.lanvovia.player.sync.SyncManager
import com.lanvovia.player.util.AppUpdateHelper
import com.lanvovia.player.util.ContentReminderSound
import com.lanvovia.player.util.DiagnosticLog
import com.lanvovia.player.util.HdmiCecHelper
import com.lanvovia.player.util.LanMacDiscovery
import com.lanvovia.player.util.LgIpControlClient
import com.lanvovia.player.util.LgPairingRequiredException
import com.lanvovia.player.util.LgWebOsClient
import com.lanvovia.player.util.PdiShowHelper
import com.lanvovia.player.util.PlaybackWakeGuard
import com.lanvovia.player.util.SamsungPairingRequiredException
import com.lanvovia.player.util.SamsungTvClient
import com.lanvovia.player.util.SignagePlaybackWake
import com.lanvovia.player.util.SignageWatchdog
import com.lanvovia.player.util.TouchBringToFront
import com.lanvovia.player.util.TvPowerController
import com.lanvovia.player.util.TvStateReport
import com.lanvovia.player.util.WakeOnLanHelper
import com.lanvovia.player.util.generateDeviceId
import java.time.Duration
import java.time.Instant
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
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
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * ViewModel del reproductor: sincronización, playlist, caché y encendido de la TV.
 */
class PlayerViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Null until the first config arrives; the UI reads apiBase from it.
     */
    var config: PlayerConfig? = null
        private set
    /**
     * Created on each boot and null until then, so every api?. call below does nothing before the
     * first boot instead of failing.
     */
    private var api: SupabaseApi? = null
    /**
     * Replaced only by attachRealtimeSync, which stops the previous instance first. isRealtimeOk
     * reads it, and a null value counts as disconnected.
     */
    private var realtime: RealtimeSync? = null

    /**
     * Handles of the long-running coroutines. Keeping them lets startLoops, rebootConnection and
     * onCleared cancel old loops. It also lets the wake and pairing code check isActive before
     * starting another.
     */
    private var alertPollJob: Job? = null
    private var backupSyncJob: Job? = null
    private var heartbeatJob: Job? = null
    private var manualTvOffKeepJob: Job? = null
    private var pairingPollJob: Job? = null
    private var playlistPollJob: Job? = null
    private var realtimeModeJob: Job? = null
    /** Último trabajo de encendido lanzado; se cancela al lanzar otro. */
    private var tvPowerEnsureJob: Job? = null
    /**
     * While this is active, a new wake_tv broadcast is dropped, a pending wake flag is left to it,
     * and the manual-off keeper skips its power check.
     */
    private var wakeTvBurstJob: Job? = null
    /** Job del recordatorio periódico del aviso de contenido pendiente. */
    private var contentReminderJob: Job? = null

    /**
     * Holds url|key|deviceId of the last boot. bootOnce returns early for the same key once a
     * screen is loaded. rebootConnection and bootAfterOnboarding reset it to null.
     */
    private var bootedKey: String? = null
    /**
     * Serializes boot, so two config emissions or a reboot racing the config collector never
     * register the screen concurrently.
     */
    private val bootLock = Mutex()
    /**
     * Holds screenId:ownerId for the running message and dashboard pollers. Null means none are
     * running, which also makes restartAdaptivePollers return without restarting anything.
     */
    private var boundAuxKey: String? = null
    /** Ultimo nonce de refresco de dashboard visto (para detectar uno nuevo). */
    private var lastDashboardRefreshNonce: Long? = null
    /**
     * The TV IP that automatic MAC discovery last tried. syncTvPowerFromScreen resets it when the
     * synced IP changes, so each new IP gets one automatic try.
     */
    private var lastMacDiscoveryAttemptIp: String? = null
    /**
     * Realtime connection state seen at the previous mode check. A change between two checks
     * restarts the adaptive message and dashboard pollers.
     */
    private var lastRealtimeOk: Boolean? = null
    /**
     * Holds screenId:deviceId for the running loops. startLoops returns at once for the same key,
     * and rebootConnection and bootAfterOnboarding clear it to force a restart.
     */
    private var loopsKey: String? = null
    /**
     * True from a manual tv_off until a wake command or a scheduled power change clears it. While
     * it is set, applySyncPlayback only stores items and keeps playback paused.
     */
    private var manualTvOffActive = false
    /**
     * The manual playlist id seen in the previous snapshot. A switch to a different non-null id
     * triggers the manual-list bring-to-front.
     */
    private var prevManualPlaylistId: String? = null
    /** Screen id and schedule flag the TV power runner last followed. */
    private var scheduleRunnerKey: String? = null
    /**
     * The last gate value passed on to SignageModeCollector. It is null before the first snapshot,
     * so the first computed value is always emitted.
     */
    private var signageGateOn: Boolean? = null

    internal val settings = SettingsStore(application)

    /** Encendido del monitor según el calendario de la pantalla. */
    internal val tvPower = TvPowerController(application, settings)
    /**
     * Shared by sync, for caching items, and by handleClearCache, which wipes it before a forced
     * resync.
     */
    private val cache = CacheManager(application)
    internal val sync = SyncManager(cache, application)
    /**
     * Built on viewModelScope, so its coroutines end when the ViewModel is cleared.
     */
    internal val engine = PlaylistEngine(viewModelScope)
    internal val messages = MessageManager()
    internal val idleLoader = IdleDashboardLoader()
    private val notificationHistory = ScreenNotificationHistory()

    /** Últimos avisos/alertas recibidos por este equipo. */
    val screenNotifications: StateFlow<List<ScreenNotificationEvent>> = notificationHistory.events

    /** ID de mensaje cuyo aviso está siendo re-leído en este momento. */
    private val _replayedAdminMessage = MutableStateFlow<String?>(null)
    val replayedAdminMessage: StateFlow<String?> = _replayedAdminMessage.asStateFlow()

    private val _touchWakeMode = MutableStateFlow(TouchWakeMode.AUTO)
    val touchWakeMode: StateFlow<TouchWakeMode> = _touchWakeMode.asStateFlow()

    /**
     * Internal rather than private, so other code in the module can write it. It starts from the
     * build variant and is then overwritten by the stored setting collected in init.
     */
    internal val _touchSignageMode = MutableStateFlow(AppVariant.isTouch())
    val touchSignageMode: StateFlow<Boolean> = _touchSignageMode.asStateFlow()

    /**
     * Starts at LOADING. applyPlayerConfig and bootOnce move it to CONFIG, ONBOARDING, ERROR,
     * PAIRING or PLAYING, and the snapshot collector turns PAIRING into PLAYING once the screen
     * gets an owner.
     */
    private val _phase = MutableStateFlow<AppPhase>(AppPhase.LOADING)
    val phase: StateFlow<AppPhase> = _phase.asStateFlow()

    /** Pide traer la actividad al frente. */
    private val _bringToFront = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val bringToFront: SharedFlow<Unit> = _bringToFront.asSharedFlow()

    /** IDs de alertas ya confirmadas con OK. */
    private val _confirmedAlerts = MutableStateFlow<Set<String>>(emptySet())
    val confirmedAlerts: StateFlow<Set<String>> = _confirmedAlerts.asStateFlow()

    /** Ciclos de alerta cuyo OK ya se ha pulsado. */
    private val _confirmedCycles = MutableStateFlow<Set<String>>(emptySet())
    val confirmedCycles: StateFlow<Set<String>> = _confirmedCycles.asStateFlow()

    /** IDs de alertas descartadas con OK. */
    private val _dismissedAlertIds = MutableStateFlow<Set<String>>(emptySet())
    val dismissedAlertIds: StateFlow<Set<String>> = _dismissedAlertIds.asStateFlow()

    /** Fuerza la vuelta al modo dashboard incluso si hay alertas en pantalla. */
    private val _forceIdleDashboard = MutableStateFlow(false)
    val forceIdleDashboard: StateFlow<Boolean> = _forceIdleDashboard.asStateFlow()

    /** IDs de alertas que se ignoran por ahora. */
    private val _suppressedAlertIds = MutableStateFlow<Set<String>>(emptySet())
    val suppressedAlertIds: StateFlow<Set<String>> = _suppressedAlertIds.asStateFlow()

    /** Aviso de contenido programado aún no confirmado. */
    private val _pendingContentPrompt = MutableStateFlow<PendingContentPrompt?>(null)
    val pendingContentPrompt: StateFlow<PendingContentPrompt?> = _pendingContentPrompt.asStateFlow()

    /** Estados de UI derivados. */
    val syncState: StateFlow<PlayerSnapshot> = sync.state
    val playbackState: StateFlow<PlaybackState> = engine.state
    val playlistEngine: PlaylistEngine = engine

    /** Mensaje de consola entrante. */
    val incomingMessage: StateFlow<ScreenMessageRow?> = messages.incoming

    /** Config del dashboard inactivo. */
    val idleDashboard: StateFlow<IdleDashboardData> = idleLoader.data

    val playerConfig: Flow<PlayerConfig> = settings.config

    /** Acceso al panel de configuración oculto. */
    private val _hiddenConfigOpen = MutableStateFlow(false)
    val hiddenConfigOpen: StateFlow<Boolean> = _hiddenConfigOpen.asStateFlow()

    /** Watchdog del TV. */
    private val _tvWatchdogEnabled = MutableStateFlow(true)
    val tvWatchdogEnabled: StateFlow<Boolean> = _tvWatchdogEnabled.asStateFlow()
    /** Auto-update de la APK. */
    private val _autoUpdateEnabled = MutableStateFlow(false)
    val autoUpdateEnabled: StateFlow<Boolean> = _autoUpdateEnabled.asStateFlow()
    /** Prompt de actualizaciones automáticas para el build TV la primera vez */
    private val _showTvAutoUpdatePrompt = MutableStateFlow(false)
    val showTvAutoUpdatePrompt: StateFlow<Boolean> = _showTvAutoUpdatePrompt.asStateFlow()
    /** Evita lanzar dos actualizaciones a la vez. */
    private val updateInProgress = AtomicBoolean(false)

    /** Ids de alertas de consola activas en el último ciclo. */
    private var prevLiveAlertIds: Set<String> = emptySet()
    /** Clave de los ids de playlists activas en la lectura anterior; vacía al inicio. */
    private var prevActivePlaylistIdsKey: String = ""

    /** Programación de encendido/apagado recibida en el último sync. */
    private var tvPowerSchedules: List<TvPowerScheduleRow> = emptyList()

    /** Ejecuta la programación de encendido/apagado del TV. */
    private val tvPowerScheduleRunner = TvPowerScheduleRunner(
        viewModelScope,
        {
            // The three lambdas handed to the runner are, in order, the scheduled power-on, the
            // scheduled power-off and a state check, and each does nothing outside TV builds. The
            // on and off actions first clear the manual-off keeper, so the keeper does not undo a
            // scheduled change.
            if (AppVariant.isTv()) {
                clearManualTvOffKeep()
                // Reloading the row first refreshes the stored TV settings and the local screen
                // copy, so the MAC read next is current.
                reloadScreenAndSyncTvPower()
                // A blank or whitespace-only MAC becomes null, so wakeTvForSchedule gets either
                // a trimmed address or null, never an empty string.
                val mac = sync.state.value.screen?.tvMacAddress?.trim()?.ifBlank { null }
                // Cancelling before launching keeps a single power job running. Joining makes this
                // lambda return only after the wake has finished or been cancelled.
                tvPowerEnsureJob?.cancel()
                tvPowerEnsureJob = viewModelScope.launch { wakeTvForSchedule(mac) }
                tvPowerEnsureJob?.join()
            }
        },
        {
            if (AppVariant.isTv()) {
                clearManualTvOffKeep()
                reloadScreenAndSyncTvPower()
                tvPowerEnsureJob?.cancel()
                // This is the same cancel, launch and join sequence as the MAC variant, but it
                // powers the TV off.
                tvPowerEnsureJob = viewModelScope.launch { sleepTvForSchedule() }
                tvPowerEnsureJob?.join()
            }
        },
        {
            if (AppVariant.isTv()) {
                // Failures are logged instead of escaping the runner's callback.
                runCatching { queryAndReportTvState() }
                    .onFailure { DiagnosticLog.w("vm", "tv schedule verify failed", it) }
            }
        },
    )

    /**
     * Suprime la detección de cambios de contenido programados durante la observación inicial.
     * This starts true and stays so until some code clears it.
     */
    private var suppressInitialContentDetection = true

    init {
        // The scope and the engine's cache hooks are attached before any collector below is
        // launched.
        sync.attachScope(viewModelScope)
        engine.setCacheEnsurer { item -> sync.ensureItemCached(item) }
        engine.onItemFinished = { item -> sync.cacheAfterPlayback(item) }
        viewModelScope.launch {
            settings.touchWakeMode.collect { onTouchWakeModeChanged(it) }
        }
        viewModelScope.launch {
            settings.touchSignageMode.collect { onTouchSignageModeChanged(it) }
        }
        // Only touch builds hold the playback wake guard and track the signage gate. The guard
        // receives lambdas, so it reads the current state every time it calls them rather than a
        // copy taken now.
        if (AppVariant.isTouch()) {
            PlaybackWakeGuard.start(
                viewModelScope,
                getApplication<Application>(),
                { isPlaybackWakeActive() },
                { _touchSignageMode.value },
                { settings.touchWakeMode.first() },
            )
            viewModelScope.launch {
                // Because the three values are bundled into a Triple, distinctUntilChanged drops
                // emissions where all three are equal, so the wake hold is rechecked only when an
                // input changes.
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
            settings.autoUpdateEnabled.collectLatest { onAutoUpdateEnabledChanged(it) }
        }
        if (AppVariant.isTv()) {
            val application = getApplication<Application>()
            viewModelScope.launch {
                // collectLatest cancels an apply still in progress when the setting flips again,
                // so the last value wins.
                settings.tvWatchdogEnabled.collectLatest {
                    applyTvWatchdogEnabled(it, application)
                }
            }
            viewModelScope.launch {
                // This has no distinctUntilChanged: every phase or prompted change recomputes the
                // prompt flag from both values.
                combine(phase, settings.autoUpdatePrompted) { currentPhase, prompted -> currentPhase to prompted }
                    .collect { onAutoUpdatePrompt(it) }
            }
        }
        // collectLatest cancels an unfinished boot when a newer config arrives, and bootLock still
        // keeps two boots from overlapping.
        viewModelScope.launch {
            // Every settings write re-emits the config; only a changed one boots again, so finishing
            // the touch onboarding does not register the screen twice at once.
            settings.config.distinctUntilChanged().collectLatest { applyPlayerConfig(it) }
        }
        viewModelScope.launch {
            // collectLatest lets a newer snapshot cancel a schedule load in progress.
            // syncScheduleRunner checks for that before it records its key.
            sync.state.collectLatest { snapshot ->
                if (snapshot.screen != null) {
                    syncScheduleRunner(snapshot)
                }
            }
        }
        viewModelScope.launch {
            // Each snapshot with a screen drives the pairing poll, PAIRING → PLAYING once the
            // screen has an owner, the new-content checks (once startLoops took their baseline)
            // and playback.
            sync.state.collect { snapshot ->
                val screen = snapshot.screen ?: return@collect
                // A null or blank ownerId counts as unpaired; for example an owner of only spaces
                // keeps the screen in PAIRING and keeps the poll running.
                val paired = !screen.ownerId.isNullOrBlank()
                // An unpaired screen starts the poll; the poll ends itself once it finds the owner.
                if (!paired && pairingPollJob?.isActive != true) updatePairingPoll(screen, false)
                if (paired && _phase.value == AppPhase.PAIRING) _phase.value = AppPhase.PLAYING
                if (!suppressInitialContentDetection) detectContentBringToFront(snapshot)
                // Runs after the detection step, so a prompt or forced dashboard set there already
                // blocks playback for this same snapshot.
                applySyncPlayback(snapshot)
            }
        }
        viewModelScope.launch {
            incomingMessage.collectLatest { msg -> onIncomingMessage(msg) }
        }
    }

    /** Keeps the config and boots with it; a server change reboots through here. */
    private suspend fun applyPlayerConfig(cfg: PlayerConfig) {
        // Stored before the blank check, so config reflects even a config without a server
        // address.
        config = cfg
        // Without a backend address there is nothing to boot, so the server config screen shows.
        if (cfg.supabaseUrl.isBlank()) {
            _phase.value = AppPhase.CONFIG
            return
        }
        boot(cfg)
    }

    private fun onTouchWakeModeChanged(mode: TouchWakeMode) {
        _touchWakeMode.value = mode
    }

    private fun onTouchSignageModeChanged(enabled: Boolean) {
        _touchSignageMode.value = enabled
    }

    private fun onAutoUpdateEnabledChanged(enabled: Boolean) {
        _autoUpdateEnabled.value = enabled
    }

    private fun applyTvWatchdogEnabled(enabled: Boolean, app: Application) {
        _tvWatchdogEnabled.value = enabled
        if (enabled) SignageWatchdog.start(app) else SignageWatchdog.stop()
    }

    /** The TV asks once, when it first plays, whether to update itself. */
    private fun onAutoUpdatePrompt(state: Pair<AppPhase, Boolean>) {
        // Shows only while PLAYING and not yet prompted. For example (PAIRING, false) hides it,
        // (PLAYING, false) shows it and (PLAYING, true) hides it.
        _showTvAutoUpdatePrompt.value = !state.second && state.first == AppPhase.PLAYING
    }

    /** When the idle dashboard takes over from playback, the touch panel's wake hold goes. */
    private fun onIdleDashboardInputs(inputs: Triple<PlaybackState, PlayerSnapshot, Boolean>) {
        // The inputs only trigger the check; the decision comes from isPlaybackWakeActive, which
        // reads the current state. This path only releases the hold and never takes it.
        if (!isPlaybackWakeActive()) SignagePlaybackWake.setActive(getApplication(), false)
    }

    private suspend fun onTouchSignageInputs(inputs: Pair<Boolean, PlayerSnapshot>) {
        val on = SignageGate()(inputs.first, inputs.second)
        // Only a change starts or stops the keeper, so new snapshots do not restart its 40 s wait.
        if (on == signageGateOn) return
        signageGateOn = on
        SignageModeCollector(this).emit(on)
    }

    /** Reloads the TV power schedules when the screen or its schedule flag changes. */
    private suspend fun syncScheduleRunner(snapshot: PlayerSnapshot) {
        val screen = snapshot.screen ?: return
        // For example, screen s1 with schedules enabled gives s1:true. Toggling the flag gives
        // s1:false and reloads, while other row changes leave the key alone and skip the reload.
        val key = "${screen.id}:${screen.tvPowerScheduleEnabled}"
        if (key == scheduleRunnerKey) return
        // A failed load is logged and the runner still restarts with the schedules loaded before.
        runCatching { loadTvPowerSchedules(screen.id) }
            .onFailure { DiagnosticLog.w("vm", "tv power schedules load failed", it) }
        // A newer snapshot cancels this pass before the key is taken, so that one loads again.
        currentCoroutineContext().ensureActive()
        scheduleRunnerKey = key
        restartTvPowerScheduleRunner()
    }

    /** A new admin message goes to the history (interactive) and brings the player forward. */
    private fun onIncomingMessage(msg: ScreenMessageRow?) {
        // A null value means no incoming message. Only interactive builds record history, but
        // every build is brought forward.
        msg ?: return
        if (AppVariant.isInteractive()) notificationHistory.recordMessage(msg)
        requestBringToFront("Nuevo mensaje", msg.body)
    }

    private fun applySyncPlayback(snap: PlayerSnapshot) {
        // A manual power-off overrides everything. The engine gets the new items without starting
        // them, and the playback wake hold is released.
        if (manualTvOffActive) {
            engine.updateItemsQuietly(snap.items)
            engine.pauseForDashboard()
            SignagePlaybackWake.setActive(getApplication(), false)
            return
        }
        // A pending playlist prompt holds playback until acceptPendingContent lifts it. A pending
        // alert prompt does not block here, because it forces the dashboard instead.
        val pendingPlaylist = _pendingContentPrompt.value?.kind == PendingContentKind.PLAYLIST
        // For example, active ids [p1] with no forced dashboard and no playlist prompt make
        // shouldPlay true. With items still empty they are only stored quietly, so playback waits
        // for a snapshot that carries items.
        val shouldPlay =
            snap.activePlaylistIds.isNotEmpty() &&
                !_forceIdleDashboard.value &&
                !pendingPlaylist
        if (!shouldPlay) {
            engine.updateItemsQuietly(snap.items)
            engine.pauseForDashboard()
            // Once nothing is active, the forced dashboard ends, so the next assigned playlist can
            // play without anyone leaving the dashboard by hand.
            if (snap.activePlaylistIds.isEmpty()) {
                _forceIdleDashboard.value = false
            }
        } else if (snap.items.isNotEmpty()) {
            // Passes the full list on every snapshot. It is the only branch here that can start
            // playback.
            engine.setItems(snap.items)
        } else {
            engine.updateItemsQuietly(snap.items)
        }
    }

    private fun detectContentBringToFront(snap: PlayerSnapshot) {
        // Liveness is judged at call time by isLiveAlert, so an alert becomes live on the first
        // snapshot processed after its window opens.
        val liveIds = snap.alerts.filter { isLiveAlert(it) }.map { it.id }.toSet()
        val playlistKey = snap.activePlaylistIds.joinToString(",")

        // The first call only records baselines, so content already present at boot is not
        // announced as new.
        if (suppressInitialContentDetection) {
            suppressInitialContentDetection = false
            prevLiveAlertIds = liveIds
            prevActivePlaylistIdsKey = playlistKey
            prevManualPlaylistId = snap.manualPlaylistId
            return
        }

        // A change that only removes alerts gives an empty newIds and announces nothing. When
        // several alerts are new, only the first in the snapshot's order is announced.
        if (liveIds.isNotEmpty() && liveIds != prevLiveAlertIds) {
            val newIds = liveIds - prevLiveAlertIds
            snap.alerts.firstOrNull { it.id in newIds }?.let { alert ->
                if (AppVariant.isInteractive()) {
                    notificationHistory.recordAlert(alert)
                }
                // Interactive builds queue a prompt. Other builds drop every live id from the
                // dismissed set, pause playback and come to the front at once.
                if (useTeacherConfirmFlow()) {
                    queuePendingAlert(alert)
                } else {
                    _dismissedAlertIds.value = _dismissedAlertIds.value - liveIds
                    engine.pauseForDashboard()
                    requestBringToFront("Nuevo aviso", alert.message.ifBlank { "Aviso" })
                }
            }
        }
        prevLiveAlertIds = liveIds

        // Fires only when the key differs and something is active. Clearing all playlists just
        // updates the baseline without any announcement.
        if (playlistKey != prevActivePlaylistIdsKey && snap.activePlaylistIds.isNotEmpty()) {
            if (AppVariant.isInteractive()) {
                val name =
                    snap.activePlaylistIds.mapNotNull { snap.playlistMeta[it]?.name }.firstOrNull()
                notificationHistory.recordPlaylist(
                    title = name ?: "Nueva lista",
                    subtitle = name?.let { "Lista: $it" } ?: "Contenido asignado desde el panel",
                    playlistId = snap.activePlaylistIds.firstOrNull(),
                )
            }
            // When the device already has a manual playlist, the prompt is skipped and the content
            // is announced directly.
            if (useTeacherConfirmFlow() && snap.manualPlaylistId == null) {
                queuePendingPlaylist(snap, playlistKey)
            } else {
                _forceIdleDashboard.value = false
                requestBringToFront("Nuevo contenido", "Se ha asignado contenido para reproducir")
            }
        }
        prevActivePlaylistIdsKey = playlistKey

        // Only a switch to a non-null manual id counts here; clearing it back to null triggers
        // nothing.
        if (AppVariant.isInteractive() &&
            snap.manualPlaylistId != prevManualPlaylistId &&
            snap.manualPlaylistId != null
        ) {
            clearPendingContentPrompt()
            _forceIdleDashboard.value = false
            requestBringToFront("Lista manual", "Reproduciendo lista seleccionada")
        }
        prevManualPlaylistId = snap.manualPlaylistId
    }

    /**
     * Returns isInteractive, so the confirm flow and the notification history apply to exactly the
     * same builds.
     */
    private fun useTeacherConfirmFlow(): Boolean = AppVariant.isInteractive()

    private fun queuePendingAlert(alert: AlertRow) {
        // The alert stays suppressed and the dashboard stays forced until the prompt is accepted
        // or the notification is reopened.
        _suppressedAlertIds.value = _suppressedAlertIds.value + alert.id
        engine.pauseForDashboard()
        _forceIdleDashboard.value = true
        // The detail is cut to its first 160 characters, and a blank message falls back to a
        // generic text.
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
        // Playback is paused and the items are stored without starting, so accepting the prompt
        // can play them straight from the snapshot.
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
        // Cancelling the old reminder job before replacing the prompt stops it sounding for
        // content that has been replaced.
        contentReminderJob?.cancel()
        _pendingContentPrompt.value = prompt
        startContentReminders(prompt)
    }

    // Plays the reminder up to three times, one minute apart, while the prompt is still pending.
    private fun startContentReminders(initial: PendingContentPrompt) {
        val ctx = getApplication<Application>()
        contentReminderJob =
            viewModelScope.launch {
                // Sounds play at 0 s, 60 s and 120 s, with no wait after the third. The job ends
                // early once the prompt is cleared, which is checked before each sound and after
                // each wait.
                repeat(MAX_CONTENT_REMINDERS) { index ->
                    val current = _pendingContentPrompt.value ?: return@launch
                    ContentReminderSound.play(ctx, current.headline, current.detail)
                    // remindersPlayed becomes 1, 2 and then 3. Each write is a new value, so the
                    // StateFlow re-emits the prompt to the UI.
                    _pendingContentPrompt.value = current.copy(remindersPlayed = index + 1)
                    DiagnosticLog.i("contentPrompt", "reminder ${index + 1}/3 kind=${current.kind}")
                    if (index < 2) {
                        delay(CONTENT_REMINDER_INTERVAL_MS)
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

    fun acceptPendingContent() {
        // Does nothing when no prompt is pending. The reminder job stops before the prompt is
        // cleared, so no sound plays after acceptance.
        val prompt = _pendingContentPrompt.value ?: return
        contentReminderJob?.cancel()
        contentReminderJob = null
        _pendingContentPrompt.value = null
        when (prompt.kind) {
            // An accepted alert is unsuppressed, but the dashboard stays forced and playback stays
            // paused, so the alert is what the screen shows.
            PendingContentKind.ALERT -> {
                prompt.alertId?.let { id ->
                    _suppressedAlertIds.value = _suppressedAlertIds.value - id
                }
                _forceIdleDashboard.value = true
                engine.pauseForDashboard()
            }
            // An accepted playlist lifts the forced dashboard and plays the current items, or
            // waits for the first snapshot that has items.
            PendingContentKind.PLAYLIST -> {
                _forceIdleDashboard.value = false
                val snap = sync.state.value
                if (snap.items.isNotEmpty()) {
                    engine.setItems(snap.items)
                } else {
                    // This launched job is not stored anywhere, so only a snapshot with items or
                    // the end of viewModelScope finishes it.
                    viewModelScope.launch {
                        val ready = sync.state.first { it.items.isNotEmpty() }
                        engine.setItems(ready.items)
                    }
                }
            }
        }
        DiagnosticLog.i("contentPrompt", "accepted kind=${prompt.kind}")
    }

    internal fun requestBringToFront(title: String, body: String) {
        // PDI builds pass the title and body to PdiShowHelper and skip the flow. Other builds emit
        // the signal, and touch builds also call TouchBringToFront with the stored wake mode.
        if (AppVariant.isPdi()) {
            PdiShowHelper.show(
                getApplication(),
                PdiShowHelper.Payload(title = title, body = body),
            )
            return
        }
        _bringToFront.tryEmit(Unit)
        if (AppVariant.isTouch()) {
            val ctx = getApplication<Application>()
            viewModelScope.launch {
                val mode = settings.touchWakeMode.first()
                TouchBringToFront.request(ctx, title, body, mode)
            }
        }
    }

    fun setTouchWakeMode(mode: TouchWakeMode) {
        // Only writes the store. The collector in init then updates touchWakeMode, so the flow
        // changes only after the write has landed.
        viewModelScope.launch { settings.setTouchWakeMode(mode) }
    }

    fun setTouchSignageMode(enabled: Boolean) {
        viewModelScope.launch { settings.setTouchSignageMode(enabled) }
    }

    /** Prueba el despertar con el modo guardado. */
    fun testTouchWake() {
        if (!AppVariant.isTouch()) return
        viewModelScope.launch {
            val mode = settings.touchWakeMode.first()
            TouchBringToFront.testWake(getApplication(), mode)
        }
    }

    /** Simulates a PDI show (PDI variant only). */
    fun simulatePdiShow() {
        if (!AppVariant.isPdi()) return
        PdiShowHelper.simulate(getApplication())
    }

    private fun isPlaybackWakeActive(): Boolean {
        // True only while real content plays: the dashboard is not forced, a playlist is active,
        // and the engine is not idle and holds items.
        if (_forceIdleDashboard.value) return false
        val snap = sync.state.value
        if (snap.activePlaylistIds.isEmpty()) return false
        val pb = engine.state.value
        return !pb.isIdle && pb.items.isNotEmpty()
    }

    /** Open hidden config panel. */
    fun openHiddenConfig() {
        _hiddenConfigOpen.value = true
    }

    /** Close hidden config panel. */
    fun closeHiddenConfig() {
        _hiddenConfigOpen.value = false
    }

    /** Reload screen, content, and alerts. */
    suspend fun refreshScreenContent() {
        // The steps run in this order: the screen row and TV settings, the dashboard, a full sync,
        // then alerts and pending messages. None of them is wrapped, so the first failure stops
        // the rest and reaches the caller.
        val screen = sync.state.value.screen ?: return
        val deviceId = settings.ensureDeviceId { generateDeviceId() }
        reloadScreenAndSyncTvPower()
        idleLoader.refresh()
        sync.syncAll(screen.id, deviceId)
        refreshAlertsFast(screen.id)
    }

    /** Recarga la configuración de encendido del TV; los fallos solo se registran. */
    suspend fun refreshTvPowerConfig() {
        runCatching { reloadScreenAndSyncTvPower() }.onFailure {
            DiagnosticLog.w("vm", "refreshTvPowerConfig failed", it)
        }
    }

    fun setTvWatchdogEnabled(enabled: Boolean) {
        viewModelScope.launch { settings.setTvWatchdogEnabled(enabled) }
    }

    private suspend fun wakeTvWithLan(macOverride: String? = null): Result<Unit> =
        tvPower.powerOn(macOverride)

    private suspend fun syncTvPowerFromScreen(row: ScreenRow?) {
        // Works only on TV builds and with a row. Null or blank fields become empty strings and
        // the keycode is upper-cased before being compared with the stored values.
        if (!AppVariant.isTv() || row == null) return
        val mac = row.tvMacAddress?.trim().orEmpty()
        val brand = TvBrand.fromKey(row.tvBrand)
        val ip = row.tvIp?.trim().orEmpty()
        val lgIpKeycode = row.tvLgIpKeycode?.trim()?.uppercase().orEmpty()
        // Each stored value is read once with first(), giving a snapshot of the current settings
        // to compare against.
        val currentMac = settings.tvMacAddress.first()
        val currentBrand = settings.tvBrand.first()
        val currentIp = settings.tvIp.first()
        val currentLgIpKeycode = settings.lgIpKeycode.first()
        // When the IP changes on TvBrand.SAMSUNG, the token stored for the old address is dropped,
        // so pairing has to run again.
        if (ip != currentIp && brand == TvBrand.SAMSUNG) {
            settings.setSamsungTvToken("")
            DiagnosticLog.i("vm", "Samsung token cleared (IP changed)")
        }
        if (ip != currentIp) {
            lastMacDiscoveryAttemptIp = null
        }
        // When nothing has changed there is no write. A row with an IP but no MAC still attempts
        // automatic discovery, which discoverTvMacAndReport limits to once per IP.
        if (
            mac == currentMac &&
            brand == currentBrand &&
            ip == currentIp &&
            lgIpKeycode == currentLgIpKeycode
        ) {
            if (mac.isBlank() && ip.isNotBlank()) {
                discoverTvMacAndReport(auto = true)
            }
            return
        }
        settings.setTvPowerConfig(mac, brand, ip, lgIpKeycode)
        DiagnosticLog.i(
            "vm",
            "TV power synced mac=$mac brand=${brand.storageKey} ip=$ip lgIp=${lgIpKeycode.isNotBlank()}",
        )
        // After a changed config is saved, a missing MAC with a known IP triggers one automatic
        // discovery.
        if (mac.isBlank() && ip.isNotBlank()) {
            discoverTvMacAndReport(auto = true)
        }
    }

    /**
     * Discovers the TV's MAC address, stores it in the TV power configuration
     * and reports it to the backend. In auto mode nothing is reported on failure
     * and each IP is only tried once.
     */
    internal suspend fun discoverTvMacAndReport(auto: Boolean) {
        if (!AppVariant.isTv()) return
        val deviceId = settings.ensureDeviceId { generateDeviceId() }
        val screen = sync.state.value.screen ?: return
        val ip = screen.tvIp?.trim().orEmpty()
        val existingMac = screen.tvMacAddress?.trim().orEmpty()
        // In manual mode a missing IP is reported to the backend with a null MAC. In automatic
        // mode it returns silently.
        if (ip.isBlank()) {
            if (!auto) api?.reportTvMac(deviceId, null, "Configura la IP de la TV")
            return
        }
        // Automatic mode leaves an existing MAC alone, while manual mode discovers it again and
        // overwrites it.
        if (existingMac.isNotBlank() && auto) return
        if (auto && ip == lastMacDiscoveryAttemptIp) return
        // The IP is recorded before the attempt, so a failed automatic attempt is not repeated for
        // the same IP.
        lastMacDiscoveryAttemptIp = ip

        val brand = TvBrand.fromKey(screen.tvBrand)
        val clientKey = settings.lgWebOsClientKey.first()
        val ipKeyCode = settings.lgIpKeycode.first()
        // LG IP control is tried first (wired, then wifi); otherwise fall back to LAN discovery.
        val mac = if (brand == TvBrand.LG && ipKeyCode.isNotBlank()) {
            LgIpControlClient.getMacAddress(ip, ipKeyCode, "wired").getOrNull()
                ?: LgIpControlClient.getMacAddress(ip, ipKeyCode, "wifi").getOrNull()
        } else {
            null
        }?.takeIf { it.isNotBlank() && WakeOnLanHelper.isValidMac(it) }?.let {
            // A valid MAC is normalized, and if normalizeMac throws, the unnormalized string is
            // kept.
            runCatching { WakeOnLanHelper.normalizeMac(it) }.getOrDefault(it)
        } ?: LanMacDiscovery.discoverMac(ip, brand, getApplication(), clientKey).getOrElse { error ->
            if (!auto) api?.reportTvMac(deviceId, null, error.message ?: "tv_mac_not_found")
            DiagnosticLog.w("vm", "TV MAC discovery failed ip=$ip auto=$auto", error)
            // getOrElse is inline, so this return leaves the whole function and nothing is saved.
            return
        }

        // The MAC is saved, reported, and written into the local screen copy, so the next
        // automatic check sees it and returns early.
        settings.setTvPowerConfig(macAddress = mac, brand = brand, tvIp = ip)
        api?.reportTvMac(deviceId, mac)
        sync.updateScreen(screen.copy(tvMacAddress = mac))
        DiagnosticLog.i("vm", "TV MAC discovered mac=$mac ip=$ip")
    }

    private suspend fun cancelExternalTvWakeQueue() {
        // Stops any running wake burst and power job, then clears the pending wake flag on the
        // backend and locally. That way neither the heartbeat nor the backup loop starts another
        // wake right after a manual off.
        wakeTvBurstJob?.cancel()
        wakeTvBurstJob = null
        tvPowerEnsureJob?.cancel()
        tvPowerEnsureJob = null
        val deviceId = settings.ensureDeviceId { generateDeviceId() }
        api?.clearPendingWakeTv(deviceId)
        sync.state.value.screen
            ?.takeIf { it.pendingWakeTv }
            ?.let { sync.updateScreen(it.copy(pendingWakeTv = false)) }
        DiagnosticLog.i("vm", "external TV wake queue cancelled")
    }

    private fun clearManualTvOffKeep() {
        // The old flag is captured so the restore steps run only when a keeper was active. The job
        // itself is cancelled either way.
        val wasActive = manualTvOffActive
        manualTvOffActive = false
        manualTvOffKeepJob?.cancel()
        manualTvOffKeepJob = null
        if (wasActive) {
            HdmiCecHelper.restoreAutoWake(getApplication())
            val snap = sync.state.value
            // Playback resumes only when some playlist is active and the dashboard is not forced.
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
        // The flag is set first, so applySyncPlayback keeps playback paused from the next snapshot
        // on.
        manualTvOffActive = true
        manualTvOffKeepJob?.cancel()
        HdmiCecHelper.suppressAutoWake(getApplication())
        engine.pauseForDashboard()
        SignagePlaybackWake.setActive(getApplication(), false)

        manualTvOffKeepJob = viewModelScope.launch {
            DiagnosticLog.i("vm", "manual TV off keep-alive started (until explicit wake)")
            // The first check comes 3 s after start and then every 12 s, roughly at 3 s, 15 s and
            // 27 s, until the flag is cleared or the job is cancelled.
            delay(3_000L)
            while (isActive && manualTvOffActive) {
                // The check is skipped while a wake burst or a power job runs, so the keeper never
                // powers off a TV that is being woken on purpose.
                val wakeBusy = wakeTvBurstJob?.isActive == true || tvPowerEnsureJob?.isActive == true
                if (!wakeBusy) {
                    // An unknown state, null, is treated like off, and nothing is sent.
                    when (tvPower.isPoweredOn()) {
                        true -> {
                            DiagnosticLog.w("vm", "TV se encendió sola tras apagado manual — re-apagando")
                            tvPower.ensurePowerOff().onFailure {
                                DiagnosticLog.w("vm", "re-apagado falló", it)
                            }
                        }
                        false, null -> Unit
                    }
                }
                delay(12_000L)
            }
            DiagnosticLog.i("vm", "manual TV off keep-alive ended")
        }
    }

    internal suspend fun turnOffTv(): Result<Unit> {
        if (!AppVariant.isTv()) {
            return Result.failure(IllegalStateException("Apagado por red solo en TV"))
        }
        // The wake queue is cancelled and the keeper started before the off command. A pending
        // wake therefore cannot bring the TV back, and the keeper stays active even if the command
        // fails.
        cancelExternalTvWakeQueue()
        startManualTvOffKeep()
        // Failures are logged by their kind and returned unchanged, so the UI text comes from the
        // original exception.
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
        // Returns quietly before boot, when there is no client, and when the backend has no row
        // for this device.
        val api = this.api ?: return
        val refreshed = api.findScreenByDevice(deviceId) ?: return
        sync.updateScreen(refreshed)
        syncTvPowerFromScreen(refreshed)
    }

    /** Reads the tv_mac_address string field from a broadcast frame. */
    private fun extractBroadcastTvMac(frame: String): String? =
        extractBroadcastStringField(frame, "tv_mac_address")

    private fun extractBroadcastStringField(frame: String, field: String): String? {
        // Matches "field":"value" with a non-empty value that contains no quote character. For
        // example a frame with "tv_input_id": "HDMI_1" gives HDMI_1, and a value of only spaces
        // gives null after the trim.
        val re = Regex("""\"$field\"\s*:\s*\"([^\"]+)\"""")
        return re.find(frame)?.groupValues?.getOrNull(1)?.trim()?.takeIf { it.isNotBlank() }
    }

    /**
     * Matches unsigned digit runs only. For example "tv_volume": 25 gives 25, while "25" in quotes
     * or -5 gives null, and a number too large for Int gives null through toIntOrNull.
     */
    private fun extractBroadcastIntField(frame: String, field: String): Int? =
        Regex("\"$field\"\\s*:\\s*(\\d+)").find(frame)?.groupValues?.getOrNull(1)?.toIntOrNull()

    /**
     * Pairs the configured TV according to its brand, reports the resulting state
     * and, when no error was reported, looks up the TV's MAC address.
     */
    suspend fun pairTvAndReport() {
        // The device id is ensured first, because even the non-TV error is reported under it.
        val deviceId = settings.ensureDeviceId { generateDeviceId() }
        if (!AppVariant.isTv()) {
            api?.reportTvState(deviceId, TvStateReport(error = "Emparejamiento solo en app TV"))
            return
        }
        // Reloads first, so the brand, IP and keys loaded next come from the latest screen row.
        reloadScreenAndSyncTvPower()
        val tv = tvPower.loadConfig()
        val result = when (tv.brand) {
            TvBrand.SAMSUNG -> {
                val ip = tv.ip.trim()
                if (ip.isBlank()) {
                    TvStateReport(error = "Configura la IP de la TV")
                } else {
                    // A prompt on the TV or a failure becomes an error report. When paired, a
                    // non-blank token is saved and the state is queried with that token directly,
                    // without re-reading the store.
                    when (val pair = tvPower.pairSamsung(ip)) {
                        SamsungTvClient.ConnectResult.PromptRequired ->
                            TvStateReport(error = "samsung_pair_prompt")
                        is SamsungTvClient.ConnectResult.Failed ->
                            TvStateReport(error = pair.message)
                        is SamsungTvClient.ConnectResult.Paired -> {
                            if (pair.token.isNotBlank()) {
                                settings.setSamsungTvToken(pair.token)
                            }
                            // If the query fails after a successful pairing, the report still says
                            // on and lists the remote input options, with no error.
                            val state = tvPower.queryState(tv.copy(samsungToken = pair.token))
                            state.map { it.copy(error = null) }.getOrElse {
                                TvStateReport(
                                    powerState = "on",
                                    inputs = SamsungTvClient.remoteInputOptions(),
                                )
                            }
                        }
                    }
                }
            }
            TvBrand.LG -> {
                val ip = tv.ip.trim()
                if (ip.isBlank()) {
                    TvStateReport(error = "Configura la IP de la TV")
                } else if (tv.hasLgIpControl) {
                    when (val probe = tvPower.probeLgIpControl(ip, tv.lgIpKeycode)) {
                        LgIpControlClient.ConnectResult.Ok ->
                            tvPower.queryState(tv).map { it.copy(error = null) }.getOrElse { e ->
                                TvStateReport(error = e.message ?: "lg_ip_control_error")
                            }
                        is LgIpControlClient.ConnectResult.Failed ->
                            TvStateReport(error = probe.message)
                    }
                } else {
                    // A stored client key is probed first. Any result other than Paired falls
                    // through to a fresh pairing, which can return PromptRequired.
                    val existingKey = tv.lgClientKey.takeIf { it.isNotBlank() }
                    val reused = existingKey?.let { key ->
                        when (val probe = tvPower.probeLg(ip, key)) {
                            is LgWebOsClient.ConnectResult.Paired ->
                                tvPower.queryState(tv.copy(lgClientKey = probe.clientKey))
                                    .map { it.copy(error = null) }
                                    .getOrElse { e ->
                                        TvStateReport(error = e.message ?: "lg_pair_prompt")
                                    }
                            else -> null
                        }
                    }
                    reused ?: when (val pair = tvPower.pairLg(ip)) {
                        is LgWebOsClient.ConnectResult.Paired ->
                            tvPower.queryState(tv.copy(lgClientKey = pair.clientKey))
                                .map { it.copy(error = null) }
                                .getOrElse {
                                    TvStateReport(error = "lg_pair_prompt")
                                }
                        LgWebOsClient.ConnectResult.PromptRequired ->
                            TvStateReport(error = "lg_pair_prompt")
                        is LgWebOsClient.ConnectResult.Failed ->
                            TvStateReport(error = pair.message)
                    }
                }
            }
            else -> TvStateReport(error = "Marca no soportada para emparejamiento")
        }
        api?.reportTvState(deviceId, result)
        DiagnosticLog.i("vm", "tv_pair reported err=${result.error} power=${result.powerState}")
        // Automatic MAC discovery follows only an error-free report, so a failed pairing is never
        // followed by discovery.
        if (result.error.isNullOrBlank()) {
            discoverTvMacAndReport(true)
        }
    }

    suspend fun queryAndReportTvState() {
        val resolvedId = settings.ensureDeviceId { generateDeviceId() }
        if (!AppVariant.isTv()) {
            api?.reportTvState(resolvedId, TvStateReport(error = "Consulta de estado solo en app TV"))
            return
        }
        reloadScreenAndSyncTvPower()
        // A failed query becomes an error report instead of an exception, with a fixed code when
        // the message is null.
        val report = tvPower.queryState().fold(
            onSuccess = { it },
            onFailure = { TvStateReport(error = it.message ?: "error") },
        )
        // A known power state is sent without the query error; the log keeps the original report.
        val toReport = if (report.error != null && !report.powerState.isNullOrBlank() && report.powerState != "desconocido") {
            // For example, powerState on with an error is sent as on with no error, while
            // powerState desconocido or a blank one keeps the error.
            report.copy(error = null)
        } else {
            report
        }
        api?.reportTvState(resolvedId, toReport)
        DiagnosticLog.i("vm", "tv_query_state reported power=${report.powerState} input=${report.inputLabel} err=${report.error}")
    }

    suspend fun setTvInputAndReport(frame: String) {
        if (!AppVariant.isTv()) return
        // Frames without a non-blank tv_input_id are ignored before any network call.
        val inputId = extractBroadcastStringField(frame, "tv_input_id") ?: return
        reloadScreenAndSyncTvPower()
        tvPower.setInput(inputId).onFailure {
            DiagnosticLog.w("vm", "tv_set_input failed", it)
        }
        // State is queried and reported even when setting the input failed, so the panel shows the
        // TV's actual state.
        queryAndReportTvState()
    }

    suspend fun setTvVolumeAndReport(frame: String) {
        if (!AppVariant.isTv()) return
        // Frames without a digit-only tv_volume are ignored. Otherwise the volume is set and the
        // state is reported whatever the result.
        val volume = extractBroadcastIntField(frame, "tv_volume") ?: return
        reloadScreenAndSyncTvPower()
        tvPower.setVolume(volume).onFailure {
            DiagnosticLog.w("vm", "tv_set_volume failed", it)
        }
        queryAndReportTvState()
    }

    /** Tras [wake_tv], refresca fila (puede alinear keep con BD) y comprueba de nuevo. */
    private suspend fun maybeApplyPendingWakeTv(deviceId: String) {
        // The local row is always refreshed, even when no wake is pending.
        val row = api?.findScreenByDevice(deviceId) ?: return
        sync.updateScreen(row)
        if (!row.pendingWakeTv) return
        // A running burst already serves the pending flag, so a second one is not started.
        if (wakeTvBurstJob?.isActive == true) return
        syncTvPowerFromScreen(row)
        DiagnosticLog.i("vm", "pending_wake_tv detected")
        // The burst runs inside the calling coroutine, not as wakeTvBurstJob, so the heartbeat or
        // backup loop waits for it, at least 12 s of delays.
        executeWakeTvBurst(deviceId, row.tvMacAddress)
    }

    /**
     * La trama Realtime a veces no trae `mac_address`; entonces se usa la MAC de la fila.
     * Se lanza el burst en [viewModelScope].
     */
    private fun scheduleWakeTvBurst(deviceId: String, macOverride: String? = null, frame: String = "") {
        if (!AppVariant.isTv()) return
        // The manual-off keeper is cleared before the busy check, so a wake command always ends a
        // manual off, even while a burst is already running.
        clearManualTvOffKeep()
        if (wakeTvBurstJob?.isActive == true) {
            DiagnosticLog.i("vm", "wake_tv burst already running")
            return
        }
        wakeTvBurstJob = viewModelScope.launch {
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
        // The MAC comes from the explicit override first, then from tv_mac_address in the frame,
        // then from the refreshed screen row. A blank override is skipped.
        val mac = macOverride?.trim()?.takeIf { it.isNotBlank() }
            ?: extractBroadcastTvMac(frame)
            ?: sync.state.value.screen?.tvMacAddress
        var anyOk = false
        // Attempts run at about 0, 3, 6, 9 and 12 s, and all five run even after one succeeds.
        repeat(5) { attempt ->
            val result = wakeTvWithLan(mac)
            result.exceptionOrNull()?.let {
                DiagnosticLog.w("vm", "wake_tv attempt ${attempt + 1}/5 failed mac=$mac", it)
            } ?: run {
                anyOk = true
                DiagnosticLog.i("vm", "wake_tv attempt ${attempt + 1}/5 OK mac=$mac")
            }
            if (attempt < 4) delay(3_000)
        }
        // Only when at least one attempt succeeded is the backend flag cleared and HDMI opened.
        // Otherwise the flag stays set, and the next heartbeat or backup cycle tries again.
        if (!anyOk) return
        api?.clearPendingWakeTv(deviceId)
        runCatching {
            tvPower.openSamsungHdmiAfterWake()
        }.onFailure { DiagnosticLog.w("vm", "Samsung HDMI after wake burst failed", it) }
    }

    internal suspend fun loadTvPowerSchedules(screenId: String) {
        tvPowerSchedules = api?.tvPowerSchedules(screenId) ?: emptyList()
    }

    internal fun restartTvPowerScheduleRunner() {
        // Stops the runner on non-TV builds, without a screen, or when schedules are disabled.
        // Otherwise it restarts the runner with the schedules loaded last.
        if (!AppVariant.isTv()) {
            tvPowerScheduleRunner.stop()
            return
        }
        val screen = sync.state.value.screen ?: run {
            tvPowerScheduleRunner.stop()
            return
        }
        if (!screen.tvPowerScheduleEnabled) {
            tvPowerScheduleRunner.stop()
            return
        }
        // The non-TV variant returns earlier, so enabled is always true here.
        tvPowerScheduleRunner.restart(tvPowerSchedules, enabled = true)
    }

    /** Apaga la TV externa y devuelve mensaje breve para la UI. */
    suspend fun turnOffExternalTvForUi(): String =
        turnOffTv().fold(onSuccess = { "Apagado OK" }, onFailure = { e -> "Error: ${e.message ?: "fallo"}" })

    /** Activa/desactiva actualizaciones automáticas. */
    fun setAutoUpdateEnabled(enabled: Boolean) {
        viewModelScope.launch { settings.setAutoUpdateEnabled(enabled) }
    }

    /**
     * Prompt de actualizaciones automáticas (TV): el usuario acepta.
     * Marca el opt-in, descarta el diálogo y lleva a permitir instalación si hace falta.
     */
    fun acceptTvAutoUpdate() {
        // Both settings are written before the dialog hides. The install-permission screen opens
        // only when that permission is missing.
        viewModelScope.launch {
            settings.setAutoUpdateEnabled(true)
            settings.setAutoUpdatePrompted()
            _showTvAutoUpdatePrompt.value = false
            val appCtx = getApplication<Application>()
            if (!AppUpdateHelper.canRequestPackageInstalls(appCtx)) {
                AppUpdateHelper.openUnknownSourcesSettings(appCtx)
            }
        }
    }

    /** Prompt de actualizaciones automáticas (TV): el usuario rechaza. */
    fun declineTvAutoUpdate() {
        viewModelScope.launch {
            settings.setAutoUpdateEnabled(false)
            settings.setAutoUpdatePrompted()
            _showTvAutoUpdatePrompt.value = false
        }
    }

    /** Guarda un servidor personalizado y reinicia la conexión. */
    fun saveServerConfig(baseUrl: String, supabaseKey: String) {
        // The reboot starts only after the write has finished, so it reads the new server from the
        // store.
        viewModelScope.launch {
            settings.setServerConfig(baseUrl, supabaseKey)
            rebootConnection()
        }
    }

    /** Borra el servidor personalizado y reinicia la conexión. */
    fun resetServerConfig() {
        viewModelScope.launch {
            settings.clearServerConfig()
            rebootConnection()
        }
    }

    /**
     * Reinicia la conexión al cambiar de servidor: limpia las claves de arranque,
     * detiene realtime, los jobs de sondeo, el runner de apagado de TV,
     * los mensajes y el dashboard en reposo, y arranca con la config guardada.
     */
    private suspend fun rebootConnection() {
        // Clearing these keys makes bootOnce, startLoops and bindAuxServices do their work again
        // instead of returning early. With no stored nonce, the first heartbeat after the reboot
        // only records one.
        bootedKey = null
        loopsKey = null
        lastDashboardRefreshNonce = null
        boundAuxKey = null
        realtime?.stop()
        backupSyncJob?.cancel()
        heartbeatJob?.cancel()
        alertPollJob?.cancel()
        playlistPollJob?.cancel()
        pairingPollJob?.cancel()
        realtimeModeJob?.cancel()
        tvPowerScheduleRunner.stop()
        messages.stop()
        idleLoader.stop()
        // The config collector sees no change when the saved server equals the current one.
        applyPlayerConfig(settings.config.first())
    }

    internal suspend fun refreshAlertsFast(screenId: String) {
        // Alert failures reach the caller, while a failed message refresh is swallowed.
        sync.refreshAlerts(screenId)
        runCatching { messages.refreshPending() }
    }

    internal suspend fun refreshPlaylistsFast(screenId: String, deviceId: String) {
        sync.refreshPlaylists(screenId, deviceId)
    }

    private fun updatePairingPoll(screen: ScreenRow?, paired: Boolean) {
        // Always cancels the previous poll. A paired or missing screen starts none.
        pairingPollJob?.cancel()
        pairingPollJob = null
        if (paired || screen == null) return
        val screenId = screen.id
        // Cada 5 s comprueba si la pantalla ya tiene propietario y, si es así,
        // carga su configuración y contenido.
        pairingPollJob = viewModelScope.launch {
            while (isActive) {
                // Waits before each check, so the first check comes one interval after the poll
                // starts.
                delay(PollIntervals.PAIRING_POLL_MS)
                try {
                    // continue skips this round when there is no client yet or no row for the
                    // device, and tries again after the next wait.
                    val client = api ?: continue
                    val deviceId = settings.ensureDeviceId { generateDeviceId() }
                    val updated = client.findScreenByDevice(deviceId) ?: continue
                    if (!updated.ownerId.isNullOrBlank()) {
                        sync.updateScreen(updated)
                        bindAuxServices(updated)
                        // attachRealtimeSync reads ownerId from sync.state, so it runs after
                        // updateScreen has stored the owned row.
                        config?.let { attachRealtimeSync(screenId, deviceId, it) }
                        sync.refreshPlaylists(screenId, deviceId)
                        runCatching { idleLoader.refresh() }
                        runCatching { maybeApplyPendingUpdate() }
                        DiagnosticLog.i("vm", "Emparejada vía poll")
                        break
                    }
                } catch (e: Throwable) {
                    DiagnosticLog.w("vm", "pairing poll failed", e)
                }
            }
        }
    }

    fun bindAuxServices(screen: ScreenRow?) {
        // Does nothing before boot or without a screen.
        val api = api ?: return
        val screenId = screen?.id ?: return
        val ownerId = screen.ownerId
        val apiBase = config?.apiBase.orEmpty()

        if (AppVariant.isTv()) {
            // TV settings are synced in a separate coroutine, so binding does not wait for
            // settings reads or MAC discovery.
            viewModelScope.launch { syncTvPowerFromScreen(screen) }
        }

        // Messages and the dashboard loader are bound on every call, even without an owner. Only
        // starting the pollers requires an owner and a new key.
        messages.bind(api, screenId)
        idleLoader.bind(api, ownerId, apiBase)

        if (ownerId.isNullOrBlank()) {
            return
        }
        val auxKey = "$screenId:$ownerId"
        // For example, screen s1 with owner o1 gives s1:o1. A second call with the same pair keeps
        // the running pollers, while a new owner restarts them.
        if (auxKey == boundAuxKey) {
            return
        }
        boundAuxKey = auxKey

        messages.stop()
        idleLoader.stop()
        // Intervals are passed as lambdas that call isRealtimeOk whenever they are invoked.
        messages.start(viewModelScope) { PollIntervals.messagePollMs(isRealtimeOk()) }
        idleLoader.start(viewModelScope) { PollIntervals.dashboardIdleMs(isRealtimeOk()) }
    }

    private fun isRealtimeOk(): Boolean = realtime?.isConnected() == true

    private fun restartAdaptivePollers() {
        // Restarts only pollers that bindAuxServices already started for an owned screen.
        if (boundAuxKey == null) return
        val screen = sync.state.value.screen ?: return
        val ownerId = screen.ownerId
        if (ownerId.isNullOrBlank()) return
        messages.stop()
        idleLoader.stop()
        messages.start(viewModelScope) { PollIntervals.messagePollMs(isRealtimeOk()) }
        idleLoader.start(viewModelScope) { PollIntervals.dashboardIdleMs(isRealtimeOk()) }
    }

    // Revisa cada 5 s el estado de Realtime y reinicia los pollers si cambia.
    private fun startRealtimeModeWatch() {
        realtimeModeJob?.cancel()
        // The baseline is taken now, so the first periodic check compares against the state at
        // start.
        lastRealtimeOk = isRealtimeOk()
        realtimeModeJob = viewModelScope.launch {
            while (isActive) {
                delay(PollIntervals.REALTIME_MODE_CHECK_MS)
                val ok = isRealtimeOk()
                val prev = lastRealtimeOk
                if (prev != null && prev != ok) {
                    DiagnosticLog.i(
                        "vm",
                        "poll mode ${if (prev) "normal" else "degraded"} -> ${if (ok) "normal" else "degraded"}"
                    )
                    restartAdaptivePollers()
                }
                lastRealtimeOk = ok
            }
        }
    }

    /**
     * One boot at a time: when a saved server changes, the config collector and the reboot both
     * boot, and the later one finds the screen the first registered.
     */
    private suspend fun boot(cfg: PlayerConfig) = bootLock.withLock { bootOnce(cfg) }

    private suspend fun bootOnce(cfg: PlayerConfig) {
        // Touch builds that have not finished onboarding bind sync and create the client, but
        // register nothing and start no loops. completeTouchOnboarding continues from there.
        if (AppVariant.isTouch() && !settings.touchOnboardingDone.first()) {
            sync.bind(cfg)
            api = SupabaseApi(cfg.supabaseUrl, cfg.supabaseKey)
            _phase.value = AppPhase.ONBOARDING
            return
        }
        val deviceId = settings.ensureDeviceId { generateDeviceId() }
        // For example, the same url, key and device with a screen already loaded return at once,
        // while a new key after a server change boots again.
        val bootKey = "${cfg.supabaseUrl}|${cfg.supabaseKey}|$deviceId"
        if (bootedKey == bootKey && sync.state.value.screen != null) {
            return
        }
        // The key is stored before registration. The screen check above lets a call with the same
        // key retry after a failed registration.
        bootedKey = bootKey
        sync.bind(cfg)
        api = SupabaseApi(cfg.supabaseUrl, cfg.supabaseKey)
        engine.setApiBase(cfg.apiBase)

        val screen = sync.registerOrLoad(deviceId)
        if (screen == null) {
            sync.setError("No se pudo registrar la pantalla")
            _phase.value = AppPhase.ERROR
            return
        }
        sync.updateScreen(screen)
        bindAuxServices(screen)

        // A null or blank owner starts in PAIRING, and the snapshot collector starts the pairing
        // poll for it.
        _phase.value = if (screen.ownerId.isNullOrBlank()) {
            AppPhase.PAIRING
        } else {
            AppPhase.PLAYING
        }
        startLoops(screen.id, deviceId, cfg)
    }

    fun completeTouchOnboarding(enableAutoUpdate: Boolean) {
        viewModelScope.launch {
            settings.setAutoUpdateEnabled(enableAutoUpdate)
            settings.setAutoUpdatePrompted()
            settings.setTouchOnboardingDone()
            // Without a config there is nothing to boot, and the settings stay written.
            val cfg = config ?: return@launch
            bootAfterOnboarding(cfg)
        }
    }

    private suspend fun bootAfterOnboarding(cfg: PlayerConfig) {
        // Clearing both keys makes startLoops run for this screen. Sync and the client were
        // already bound by the onboarding branch of bootOnce.
        bootedKey = null
        loopsKey = null
        engine.setApiBase(cfg.apiBase)
        val deviceId = settings.ensureDeviceId { generateDeviceId() }
        val screen = sync.registerOrLoad(deviceId)
        if (screen == null) {
            sync.setError("No se pudo registrar la pantalla")
            _phase.value = AppPhase.ERROR
            return
        }
        sync.updateScreen(screen)
        bindAuxServices(screen)
        _phase.value = if (screen.ownerId.isNullOrBlank()) AppPhase.PAIRING else AppPhase.PLAYING
        startLoops(screen.id, deviceId, cfg)
    }

    private suspend fun maybeApplyPendingUpdate() {
        val screen = sync.state.value.screen ?: return
        // Only a screen row flagged with a pending app update goes on to download.
        if (!screen.pendingAppUpdate) return
        handleRemoteAppUpdate(clearPendingOnSuccess = true)
    }

    /**
     * Descarga la APK desde el servidor y lanza el instalador.
     * Evita doble descarga en paralelo.
     */
    suspend fun handleRemoteAppUpdate(clearPendingOnSuccess: Boolean = true) {
        // compareAndSet makes a second concurrent call return at once. The finally block resets
        // the flag on every exit, including the early returns below.
        if (!updateInProgress.compareAndSet(false, true)) return
        try {
            val ctx = getApplication<Application>()
            // Without a non-blank apiBase there is nothing to download from.
            val base = config?.apiBase?.trim()?.takeIf { it.isNotEmpty() } ?: return
            val deviceId = settings.ensureDeviceId { generateDeviceId() }
            val auto = settings.autoUpdateEnabled.first()

            // Without install permission, the settings screen opens and the player comes forward.
            // The pending flag stays set, so a later backup cycle tries again.
            if (!AppUpdateHelper.canRequestPackageInstalls(ctx)) {
                DiagnosticLog.w("vm", "remote update: install permission missing")
                AppUpdateHelper.openUnknownSourcesSettings(ctx)
                requestBringToFront(
                    "Actualización Visora",
                    "Permite instalar apps para completar la actualización",
                )
                return
            }

            requestBringToFront(
                "Actualización Visora",
                "Descargando ${AppUpdateHelper.apkFileName()}…",
            )
            val downloaded = AppUpdateHelper.downloadApk(ctx, base)
            // The return inside the inline onFailure leaves the function, and the finally block
            // still runs.
            downloaded.onFailure {
                DiagnosticLog.e("vm", "remote update failed", it)
                return
            }

            val apk = downloaded.getOrThrow()
            DiagnosticLog.i("vm", "remote update: installing ${apk.length()} bytes")
            // A silent install needs auto-update enabled and the install permission. Otherwise the
            // user is asked to confirm on screen.
            val silent = auto && AppUpdateHelper.canRequestPackageInstalls(ctx)
            if (!silent) {
                requestBringToFront(
                    "Actualización Visora",
                    "Confirma la instalación en la pantalla",
                )
            }
            // The backend flag is cleared only after the installer reports that it took the APK.
            val handedToInstaller = AppUpdateHelper.installApkAwait(ctx, apk, silent)
            if (handedToInstaller && clearPendingOnSuccess) {
                api?.clearPendingAppUpdate(deviceId)
            }
        } finally {
            updateInProgress.set(false)
        }
    }

    /**
     * Borra la caché local y vuelve a sincronizar con el servidor.
     * Comando clear_cache remoto.
     */
    suspend fun handleClearCache(screenId: String, deviceId: String) {
        DiagnosticLog.i("vm", "clear_cache command received")
        // The cache is wiped and playback paused before the resync, and a failed resync is only
        // logged.
        cache.clearAll()
        engine.pauseForDashboard()
        runCatching {
            sync.syncAll(screenId, deviceId, true)
        }.onFailure { e ->
            DiagnosticLog.w("vm", "clear_cache resync failed", e)
        }
        // A resync of the same items leaves the snapshot as it was, so playback goes on from here.
        applySyncPlayback(sync.state.value)
    }

    private fun alertPollIntervalMs(): Long = PollIntervals.alertPollMs(isRealtimeOk())
    private fun playlistPollIntervalMs(): Long = PollIntervals.playlistPollMs(isRealtimeOk())

    suspend fun runBackupSync(screenId: String, deviceId: String) {
        // With realtime connected, the lighter sync is enough. Without it, each backup cycle runs
        // a full sync.
        if (isRealtimeOk()) {
            sync.syncLight(screenId, deviceId)
        } else {
            sync.syncAll(screenId, deviceId)
        }
    }

    private fun attachRealtimeSync(screenId: String, deviceId: String, cfg: PlayerConfig) {
        // The previous subscription is stopped first, so only one realtime connection runs.
        realtime?.stop()
        // The owner may still be null during pairing. The pairing poll attaches again once an
        // owner is found.
        val ownerId = sync.state.value.screen?.ownerId
        realtime = RealtimeSync(
            supabaseUrl = cfg.supabaseUrl,
            anonKey = cfg.supabaseKey,
            screenId = screenId,
            ownerId = ownerId,
            onChange = { RealtimeBackupSync(this, screenId, deviceId).execute() },
            onAlertChange = { RealtimeAlertRefresh(this, screenId).execute() },
            onPlaylistChange = { RealtimePlaylistRefresh(this, screenId, deviceId).execute() },
            onMessageChange = { RefreshMessagesTask(this)() },
            onBroadcast = { command, payload ->
                when (command) {
                    "refresh_playlists" -> viewModelScope.launch { refreshPlaylists(screenId, deviceId) }
                    "refresh_dashboard" -> viewModelScope.launch { refreshDashboard() }
                    "refresh_alerts" -> viewModelScope.launch { refreshAlerts(screenId) }
                    "bring_to_front" -> {
                        // PDI builds show a fixed payload, other builds emit the bring-to-front
                        // signal, and both then refresh in the background.
                        if (AppVariant.isPdi()) {
                            PdiShowHelper.show(
                                getApplication<Application>(),
                                PdiShowHelper.Payload(title = "Player Demo PDI", body = "Contenido nuevo")
                            )
                        } else {
                            _bringToFront.tryEmit(Unit)
                        }
                        viewModelScope.launch { refreshBringToFront(screenId, deviceId) }
                    }
                    "update_app" -> viewModelScope.launch { updateApp() }
                    "tv_off" -> viewModelScope.launch { turnOffTvSafely() }
                    "tv_set_input" -> viewModelScope.launch { SetTvInputTask(this@PlayerViewModel, payload)() }
                    "wake_tv" -> scheduleWakeTvBurst(deviceId, frame = payload)
                    "tv_power_config" -> viewModelScope.launch { syncTvPowerConfig() }
                    "tv_power_schedule_refresh" -> viewModelScope.launch { TvPowerScheduleRefreshTask(this@PlayerViewModel, screenId)() }
                    "tv_query_state" -> viewModelScope.launch { QueryTvStateTask(this@PlayerViewModel)() }
                    "tv_discover_mac" -> viewModelScope.launch { DiscoverTvMacTask(this@PlayerViewModel)() }
                    "tv_pair" -> viewModelScope.launch { pairTvQuietly() }
                    "tv_set_volume" -> viewModelScope.launch { SetTvVolumeTask(this@PlayerViewModel, payload)() }
                    "clear_cache" -> viewModelScope.launch {
                        // Failures of the clear-cache task are logged so they do not escape the
                        // coroutine.
                        runCatching { ClearCacheTask(this@PlayerViewModel, screenId, deviceId)() }
                            .onFailure { DiagnosticLog.w("vm", "clear_cache failed", it) }
                    }
                    else -> Unit
                }
            }
        ).also { it.start(viewModelScope) }
    }

    private fun startLoops(screenId: String, deviceId: String, cfg: PlayerConfig) {
        // For example, screen s1 on device d1 gives s1:d1. Calling again with the same pair
        // returns without touching the running loops.
        val key = "$screenId:$deviceId"
        if (loopsKey == key) return
        loopsKey = key

        // The previous loops are stopped before new ones start, so a screen change does not leave
        // two sets running.
        realtime?.stop()
        backupSyncJob?.cancel()
        heartbeatJob?.cancel()
        alertPollJob?.cancel()
        playlistPollJob?.cancel()
        lastRealtimeOk = null

        heartbeatJob = viewModelScope.launch {
            while (isActive) {
                // Marca "online" y lee el nonce de refresco de dashboard para detectar
                // un cambio -> refrescar dashboard e imagenes del idle loop. Un fallo de
                // heartbeat NO debe tirar el loop.
                val nonce = runCatching { sync.sendFullHeartbeat(deviceId) }
                    .onFailure { DiagnosticLog.w("vm", "heartbeat failed", it) }
                    .getOrNull()
                // For example, nonces 7 then 8 refresh the dashboard. The first nonce after boot
                // only records, and a lower nonce just replaces the baseline.
                if (nonce != null) {
                    val prev = lastDashboardRefreshNonce
                    lastDashboardRefreshNonce = nonce
                    if (prev != null && nonce > prev) {
                        val ownerId = sync.state.value.screen?.ownerId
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
                delay(PollIntervals.HEARTBEAT_MS)
            }
        }

        // Realtime is attached before the mode watch starts, so the watch's baseline reflects the
        // new subscription.
        attachRealtimeSync(screenId, deviceId, cfg)
        // Vigila el estado de Realtime para adaptar el intervalo de backup sync.
        startRealtimeModeWatch()

        // The initial pass runs a full sync, sets the content baseline, checks for a pending
        // update and wake, and loads schedules. Only then does the periodic loop start.
        backupSyncJob = viewModelScope.launch {
            runCatching { sync.syncAll(screenId, deviceId) }
                .onFailure { DiagnosticLog.e("vm", "initial sync failed", it) }
            // The content present after the first sync is the baseline of the new-content checks.
            detectContentBringToFront(sync.state.value)
            // Chequeo de actualizacion pendiente al arrancar.
            runCatching { maybeApplyPendingUpdate() }
                .onFailure { DiagnosticLog.w("vm", "pending update check failed", it) }
            // Chequeo de wake_tv pendiente al arrancar.
            runCatching { maybeApplyPendingWakeTv(deviceId) }
                .onFailure { DiagnosticLog.w("vm", "pending wake_tv check failed", it) }
            // Programaciones de encendido/apagado de la TV: sync inicial + runner.
            runCatching { loadTvPowerSchedules(screenId) }
                .onFailure { DiagnosticLog.w("vm", "tv power schedules load failed", it) }
            restartTvPowerScheduleRunner()
            while (isActive) {
                // The delay is recomputed each round, so a realtime change affects the next wait.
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

        // The alert and playlist polls run at once and then wait, unlike backup sync, which waits
        // after its initial pass.
        alertPollJob?.cancel()
        alertPollJob = viewModelScope.launch {
            while (isActive) {
                runCatching { refreshAlertsFast(screenId) }
                    .onFailure { DiagnosticLog.w("vm", "alert poll failed", it) }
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

    fun dismissIncomingMessage() {
        viewModelScope.launch { messages.dismissIncoming() }
    }

    fun dismissReplayedAdminMessage() {
        _replayedAdminMessage.value = null
    }

    /** Reopens the screen or banner that a notification refers to. */
    fun reopenNotification(event: ScreenNotificationEvent) {
        // Ignored outside interactive builds, matching where history is recorded.
        if (!AppVariant.isInteractive()) return
        when (event.kind) {
            // A message is replayed by exposing its body. A missing body does nothing.
            ScreenNotificationKind.MESSAGE -> {
                val body = event.messageBody ?: return
                _replayedAdminMessage.value = body
            }
            // Reopening an alert clears any prompt, unhides and unsuppresses the alert, and shows
            // it on the forced dashboard.
            ScreenNotificationKind.ALERT -> {
                val alertId = event.alertId ?: return
                clearPendingContentPrompt()
                _dismissedAlertIds.value = _dismissedAlertIds.value - alertId
                _suppressedAlertIds.value = _suppressedAlertIds.value - alertId
                _forceIdleDashboard.value = true
                engine.pauseForDashboard()
            }
            // With a playlist id, that playlist is played manually. Without one, playlists are
            // reloaded and whatever items result are played.
            ScreenNotificationKind.PLAYLIST -> {
                clearPendingContentPrompt()
                val playlistId = event.playlistId
                if (playlistId != null) {
                    playManualPlaylist(playlistId)
                } else {
                    _forceIdleDashboard.value = false
                    viewModelScope.launch {
                        val screen = sync.state.value.screen ?: return@launch
                        val deviceId = settings.ensureDeviceId { generateDeviceId() }
                        runCatching {
                            sync.refreshPlaylists(screen.id, deviceId, forceReloadItems = true)
                        }.onFailure { DiagnosticLog.w("vm", "reopen playlist sync failed", it) }
                        val snap = sync.state.value
                        if (snap.items.isNotEmpty()) engine.setItems(snap.items)
                    }
                }
            }
        }
    }

    /**
     * Returns false without sending if there is no screen or no API client yet.
     */
    suspend fun sendMessageToAdmin(body: String, ownerId: String): Boolean {
        // The owner id comes from the caller, not from the screen row.
        val screen = sync.state.value.screen ?: return false
        val screenId = screen.id
        val client = api ?: return false
        return client.sendScreenMessage(screenId, ownerId, body)
    }

    fun dismissAlert(alertId: String) { _dismissedAlertIds.value = _dismissedAlertIds.value + alertId }

    /** Stops playback and opens the dashboard. */
    fun dismissPlaybackToDashboard() {
        // The manual playlist is cleared locally and the dashboard forced at once. A full sync
        // then runs in the background.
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
        // The forced dashboard is lifted before the manual choice, so applySyncPlayback can play
        // once the items arrive.
        _forceIdleDashboard.value = false
        sync.playManualPlaylist(playlistId)
        viewModelScope.launch {
            val screen = sync.state.value.screen ?: return@launch
            val deviceId = settings.ensureDeviceId { generateDeviceId() }
            // Force-refresh playlist content.
            runCatching { sync.refreshPlaylists(screen.id, deviceId, forceReloadItems = true) }
                .onFailure { DiagnosticLog.w("vm", "manual playlist load failed", it) }
            val snap = sync.state.value
            // If the reload leaves the items empty, the engine keeps whatever it had.
            if (snap.items.isNotEmpty()) engine.setItems(snap.items)
        }
    }

    fun handlePdiPushOpen(type: String, playlistId: String?) {
        // Only refresh_playlists, bring_to_front, pdi_show and an empty type fall through to open
        // playlistId. Alert, chat and unknown types return first.
        viewModelScope.launch {
            val screenId = sync.state.value.screen?.id
            val deviceId = settings.ensureDeviceId { generateDeviceId() }
            when (type) {
                "refresh_playlists" -> {
                    // A null screenId skips the refresh, but the playlist can still open below.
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
            if (!playlistId.isNullOrBlank()) {
                playManualPlaylist(playlistId)
            }
        }
    }

    fun stopManualPlaylist() {
        // Same steps as dismissPlaybackToDashboard: local clear, forced dashboard, pause, then a
        // background full sync.
        sync.clearManualPlaylist()
        _forceIdleDashboard.value = true
        engine.pauseForDashboard()
        viewModelScope.launch {
            val screen = sync.state.value.screen ?: return@launch
            val deviceId = settings.ensureDeviceId { generateDeviceId() }
            sync.syncAll(screen.id, deviceId)
        }
    }

    /** Marca una alerta como leída; solo se recuerda si el servidor acepta el acuse. */
    fun confirmAlertRead(alertId: String) {
        viewModelScope.launch {
            // A null client counts as a refused receipt, so nothing is recorded.
            val screenId = sync.state.value.screen?.id ?: return@launch
            val ok = api?.insertAlertReadReceipt(alertId, screenId) ?: false
            if (ok) {
                _confirmedAlerts.value = _confirmedAlerts.value + alertId
            }
        }
    }

    /** Marca un ciclo de playlist como leído. Clave compuesta playlistId:cycleNumber. */
    fun confirmPlaylistRead(playlistId: String, cycleNumber: Int) {
        viewModelScope.launch {
            val screenId = sync.state.value.screen?.id ?: return@launch
            // For example, playlist p1 in cycle 3 is stored as p1:3 once the receipt is accepted.
            val key = "$playlistId:$cycleNumber"
            val ok = api?.insertPlaylistReadReceipt(playlistId, screenId, cycleNumber) ?: false
            if (ok) {
                _confirmedCycles.value = _confirmedCycles.value + key
            }
        }
    }

    /** Envía una respuesta ligada a una alerta o a una playlist; sin ninguna de las dos no se envía. */
    suspend fun sendReply(
        ownerId: String?,
        body: String?,
        alertId: String? = null,
        playlistId: String? = null,
    ): Boolean {
        val screenId = sync.state.value.screen?.id ?: return false
        // A reply needs a screen and at least one of alertId or playlistId. Otherwise it returns
        // false without sending.
        if (alertId == null && playlistId == null) return false
        val kind = "reply"
        return api?.sendReplyMessage(screenId, ownerId, body, kind, alertId, playlistId) ?: false
    }

    override fun onCleared() {
        // Loops and jobs are cancelled before clearManualTvOffKeep. If a keeper was active, that
        // call still restores CEC auto-wake.
        realtime?.stop()
        backupSyncJob?.cancel()
        heartbeatJob?.cancel()
        alertPollJob?.cancel()
        playlistPollJob?.cancel()
        pairingPollJob?.cancel()
        realtimeModeJob?.cancel()
        contentReminderJob?.cancel()
        wakeTvBurstJob?.cancel()
        tvPowerEnsureJob?.cancel()
        clearManualTvOffKeep()
        tvPowerScheduleRunner.stop()
        messages.stop()
        idleLoader.stop()
        // The watchdog is stopped only on TV builds, the same builds whose collector starts it.
        if (AppVariant.isTv()) {
            SignageWatchdog.stop()
        }
        super.onCleared()
    }

    companion object {
        /**
         * The reminder sounds are 60 s apart, with 3 sounds at most per prompt.
         */
        private const val CONTENT_REMINDER_INTERVAL_MS = 60000L
        private const val MAX_CONTENT_REMINDERS = 3

        /**
         * Una alerta está viva si está activa y el instante actual cae en su ventana, con un margen
         * de 5 minutos por desfase de reloj. Un inicio ilegible cuenta como EPOCH; un fin ilegible
         * la deja viva.
         */
        fun isLiveAlert(alert: AlertRow): Boolean {
            if (!alert.isActive) return false
            val now = Instant.now()
            // Strings that Instant.parse cannot read, such as a time without an offset, fall back
            // to EPOCH for the start, so the alert counts as already started.
            val start = runCatching { Instant.parse(alert.startsAt) }.getOrNull() ?: Instant.EPOCH
            val end = runCatching { Instant.parse(alert.expiresAt) }.getOrNull() ?: return true
            val skew = Duration.ofMinutes(5L)
            // For example, a start of 10:00 and an end of 11:00 make the alert live from 09:55
            // inclusive until just before 11:05.
            return !now.isBefore(start.minus(skew)) && now.isBefore(end.plus(skew))
        }
    }
}
