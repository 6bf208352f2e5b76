package com.lanvovia.player

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.lanvovia.player.cache.CacheManager
import com.lanvovia.player.data.PendingContentPrompt
import com.lanvovia.player.data.PlayerConfig
import com.lanvovia.player.data.SettingsStore
import com.lanvovia.player.data.SupabaseApi
import com.lanvovia.player.data.TouchWakeMode
import com.lanvovia.player.data.model.IdleDashboardData
import com.lanvovia.player.data.model.ScreenMessageRow
import com.lanvovia.player.data.model.TvPowerScheduleRow
import com.lanvovia.player.domain.ScreenNotificationEvent
import com.lanvovia.player.domain.ScreenNotificationHistory
import com.lanvovia.player.domain.TvPowerScheduleRunner
import com.lanvovia.player.playback.PlaybackState
import com.lanvovia.player.playback.PlaylistEngine
import com.lanvovia.player.sync.IdleDashboardLoader
import com.lanvovia.player.sync.MessageManager
import com.lanvovia.player.sync.PlayerSnapshot
import com.lanvovia.player.sync.RealtimeSync
import com.lanvovia.player.sync.SyncManager
import com.lanvovia.player.util.TvPowerController
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

class PlayerViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * lateinit means reading config or api before it has been assigned throws
     * UninitializedPropertyAccessException, so both must be set before their first read.
     */
    internal lateinit var config: PlayerConfig
    private lateinit var api: SupabaseApi

    /**
     * There is one handle per background loop, and each starts as null until that loop is
     * launched.
     */
    private var alertPollJob: Job? = null
    private var backupSyncJob: Job? = null
    private var heartbeatJob: Job? = null
    private var manualTvOffKeepJob: Job? = null
    private var pairingPollJob: Job? = null
    private var playlistPollJob: Job? = null
    private var realtimeModeJob: Job? = null
    private var tvPowerEnsureJob: Job? = null
    private var wakeTvBurstJob: Job? = null

    /**
     * These values are remembered from the previous pass and all start as null before the first
     * pass records one.
     */
    private var bootedKey: String? = null
    private var boundAuxKey: String? = null
    private var lastDashboardRefreshNonce: Long? = null
    private var lastMacDiscoveryAttemptIp: String? = null
    /**
     * A nullable Boolean gives three states: null until the first realtime status is recorded,
     * then true or false.
     */
    private var lastRealtimeOk: Boolean? = null
    private var loopsKey: String? = null
    private var manualTvOffActive = false
    private var prevManualPlaylistId: String? = null
    internal var prevOwnerId: String? = null
    private var realtime: RealtimeSync? = null

    internal val settings: SettingsStore
    internal val tvPower: TvPowerController
    private val cache: CacheManager
    private val sync: SyncManager
    private val engine: PlaylistEngine
    private val messages: MessageManager
    private val idleLoader: IdleDashboardLoader
    private val notificationHistory: ScreenNotificationHistory

    /** Últimos avisos/alertas recibidos por este equipo. */
    private val screenNotifications: StateFlow<List<ScreenNotificationEvent>>

    /** ID de mensaje cuyo aviso está siendo re-leído en este momento. */
    private val _replayedAdminMessage: MutableStateFlow<String?>
    private val replayedAdminMessage: StateFlow<String?>

    /**
     * Each underscored mutable flow is the writable side and its unprefixed twin is the read-only
     * view. The internal ones can also be written from other files in this module.
     */
    internal val _phase: MutableStateFlow<AppPhase>
    private val phase: StateFlow<AppPhase>
    private val _bringToFront: MutableSharedFlow<Unit>
    private val bringToFront: SharedFlow<Unit>

    /** IDs de alertas ya confirmadas con OK. */
    private val _confirmedAlerts: MutableStateFlow<Set<String>>
    /**
     * StateFlow skips a value equal to the current one, so publishing an equal set does not notify
     * collectors. Because the Set type is read-only, a change means assigning a new set value.
     */
    private val confirmedAlerts: StateFlow<Set<String>>

    /** Ciclos de alerta cuyo OK ya se ha pulsado. */
    private val _confirmedCycles: MutableStateFlow<Set<String>>
    private val confirmedCycles: StateFlow<Set<String>>

    /** IDs de alertas descartadas con OK. */
    private val _dismissedAlertIds: MutableStateFlow<Set<String>>
    private val dismissedAlertIds: StateFlow<Set<String>>

    /** Fuerza la vuelta al modo dashboard incluso si hay alertas en pantalla. */
    private val _forceIdleDashboard: MutableStateFlow<Boolean>
    private val forceIdleDashboard: StateFlow<Boolean>

    /** IDs de alertas que se ignoran por ahora. */
    private val _suppressedAlertIds: MutableStateFlow<Set<String>>
    private val suppressedAlertIds: StateFlow<Set<String>>

    /** Aviso de contenido programado aún no confirmado. */
    private val _pendingContentPrompt: MutableStateFlow<PendingContentPrompt?>
    private val pendingContentPrompt: StateFlow<PendingContentPrompt?>

    /** Job del recordatorio periódico del aviso de contenido pendiente. */
    private var contentReminderJob: Job? = null

    private val syncState: StateFlow<PlayerSnapshot?>
    private val playbackState: StateFlow<PlaybackState>

    private val playlistEngine: PlaylistEngine

    /** Mensaje de consola entrante. */
    private val incomingMessage: StateFlow<ScreenMessageRow?>

    /** Config del dashboard inactivo. */
    private val idleDashboard: StateFlow<IdleDashboardData?>

    private val playerConfig: Flow<PlayerConfig?>

    /** Acceso al panel de configuración oculto. */
    private val _hiddenConfigOpen: MutableStateFlow<Boolean>
    private val hiddenConfigOpen: StateFlow<Boolean>

    /** Watchdog del TV. */
    internal val _tvWatchdogEnabled: MutableStateFlow<Boolean>
    private val tvWatchdogEnabled: StateFlow<Boolean>
    /** Auto-update de la APK. */
    internal val _autoUpdateEnabled: MutableStateFlow<Boolean>
    private val autoUpdateEnabled: StateFlow<Boolean>
    /** Muestra la pregunta de auto-update en el TV. */
    internal val _showTvAutoUpdatePrompt: MutableStateFlow<Boolean>
    private val showTvAutoUpdatePrompt: StateFlow<Boolean>
    /** Evita lanzar dos actualizaciones a la vez. */
    private val updateInProgress: AtomicBoolean

    /** Ids de alertas de consola activas en el último ciclo. */
    private var prevLiveAlertIds: Set<String>? = null

    /** Clave de las playlists activas en el último ciclo. */
    private var prevActivePlaylistIdsKey: String? = null

    /** Programación de encendido/apagado recibida en el último sync. */
    private var tvPowerSchedules: List<TvPowerScheduleRow>? = null

    /** Ejecuta la programación de encendido/apagado del TV. */
    private val tvPowerScheduleRunner: TvPowerScheduleRunner

    /** Suprime la detección de cambios de contenido programados durante la observación inicial. */
    private var suppressInitialContentDetection = false

    internal val _touchWakeMode: MutableStateFlow<TouchWakeMode>
    private val touchWakeMode: StateFlow<TouchWakeMode>
    internal val _touchSignageMode: MutableStateFlow<Boolean>
    private val touchSignageMode: StateFlow<Boolean>

    companion object {
        // 60000 ms puts one minute between reminders of a pending content prompt.
        private const val CONTENT_REMINDER_INTERVAL_MS = 60000L
        // Together with the one-minute interval, three reminders span about three minutes.
        private const val MAX_CONTENT_REMINDERS = 3
    }
}
