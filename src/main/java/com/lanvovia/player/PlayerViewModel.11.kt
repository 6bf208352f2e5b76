package com.lanvovia.player

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanvovia.player.data.SettingsStore
import com.lanvovia.player.data.SupabaseApi
import com.lanvovia.player.data.model.TvPowerScheduleRow
import com.lanvovia.player.domain.TvPowerScheduleRunner
import com.lanvovia.player.sync.IdleDashboardLoader
import com.lanvovia.player.sync.MessageManager
import com.lanvovia.player.sync.RealtimeSync
import com.lanvovia.player.sync.SyncManager
import com.lanvovia.player.util.AppUpdateHelper
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class PlayerViewModel(application: Application) : AndroidViewModel(application) {

    private val ctx: Context = application.applicationContext
    private val settings = SettingsStore(ctx)
    private val sync = SyncManager(ctx)
    private val messages = MessageManager(ctx)
    private val idleLoader = IdleDashboardLoader(ctx)
    /**
     * Null until a connection is set up, so the safe calls on them below do nothing before then.
     */
    private var api: SupabaseApi? = null
    private var realtime: RealtimeSync? = null

    private var backupSyncJob: Job? = null
    private var playlistPollJob: Job? = null
    private var alertPollJob: Job? = null
    private var pairingPollJob: Job? = null
    private var realtimeModeJob: Job? = null
    private var heartbeatJob: Job? = null
    private var bootedKey: String? = null
    private var loopsKey: String? = null
    private var lastDashboardRefreshNonce: Long? = null
    private var boundAuxKey: String? = null

    /** Prompt de actualizaciones automáticas para el build TV la primera vez */
    private val _showTvAutoUpdatePrompt = MutableStateFlow(false)

    /** Franjas programadas de apagado de la TV para la pantalla actual. */
    private var tvPowerSchedules: List<TvPowerScheduleRow> = emptyList()

    /**
     * Switching off goes through turnOffTv, while switching on goes through the remote action
     * path.
     */
    private val tvPowerScheduleRunner = TvPowerScheduleRunner(
        onShouldTurnOff = { turnOffTv() },
        onShouldTurnOn = { remoteTvAction(TvAction.TurnOn) },
    )

    private suspend fun loadTvPowerSchedules(screenId: String) {
        // With no API yet this replaces the schedules with an empty list rather than keeping those
        // of an earlier screen.
        tvPowerSchedules = api?.tvPowerSchedules(screenId) ?: emptyList()
    }

    private fun restartTvPowerScheduleRunner() {
        if (!AppVariant.isTv()) {
            tvPowerScheduleRunner.stop()
            return
        }
        // With no screen synced yet there is nothing to schedule, so the runner is stopped rather
        // than left on old franjas.
        val screen = sync.state.value.screen ?: run {
            tvPowerScheduleRunner.stop()
            return
        }
        if (!screen.tvPowerScheduleEnabled) {
            tvPowerScheduleRunner.stop()
            return
        }
        // The non-TV variant returns earlier, so isTvChannel is always true here.
        tvPowerScheduleRunner.restart(tvPowerSchedules, isTvChannel = true)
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
        viewModelScope.launch {
            settings.setAutoUpdateEnabled(true)
            // Accepting and declining both mark the prompt as answered, so either choice closes it
            // the same way.
            settings.setAutoUpdatePrompted()
            _showTvAutoUpdatePrompt.value = false
            val appCtx = getApplication<Application>()
            // The unknown-sources settings screen opens only when the app cannot yet request
            // package installs.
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
        viewModelScope.launch {
            // The new config is stored before the old connection is torn down.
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
     * Reinicia la conexión al cambiar de servidor: limpia las claves de arranque
     * y detiene realtime, los jobs de sondeo, el runner de apagado de TV,
     * los mensajes y el dashboard en reposo.
     */
    private suspend fun rebootConnection() {
        // Cleared before anything is stopped, so no key recorded against the previous server is
        // still set when the connection comes back up.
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
    }
}
