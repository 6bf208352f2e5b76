package com.lanvovia.player

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanvovia.player.data.PlayerConfig
import com.lanvovia.player.data.SettingsStore
import com.lanvovia.player.data.SupabaseApi
import com.lanvovia.player.data.model.ScreenRow
import com.lanvovia.player.playback.PlaylistEngine
import com.lanvovia.player.sync.IdleDashboardLoader
import com.lanvovia.player.sync.MessageManager
import com.lanvovia.player.sync.PollIntervals
import com.lanvovia.player.sync.RealtimeSync
import com.lanvovia.player.sync.SyncManager
import com.lanvovia.player.util.DiagnosticLog
import com.lanvovia.player.util.generateDeviceId
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class PlayerViewModel(application: Application) : AndroidViewModel(application) {

    private var boundAuxKey: String? = null
    private var config: PlayerConfig? = null
    private var realtime: RealtimeSync? = null
    private var api: SupabaseApi? = null
    private var bootedKey: String? = null
    private var loopsKey: String? = null

    private lateinit var settings: SettingsStore
    private lateinit var sync: SyncManager
    private lateinit var engine: PlaylistEngine
    lateinit var messages: MessageManager
        private set
    lateinit var idleLoader: IdleDashboardLoader
        private set

    private val _phase = MutableStateFlow<AppPhase>(AppPhase.CONFIG)
    fun bindAuxServices(screen: ScreenRow?) {
        // Without an api or a screen id nothing is bound.
        val api = api ?: return
        val screenId = screen?.id ?: return
        val ownerId = screen.ownerId
        val apiBase = config?.apiBase.orEmpty()

        if (AppVariant.isTv()) {
            viewModelScope.launch { syncTvPowerFromScreen(screen) }
        }

        messages.bind(api, screenId)
        idleLoader.bind(api, ownerId, apiBase)

        // Unpaired screens (blank owner) never start message or dashboard pollers.
        if (ownerId.isNullOrBlank()) {
            return
        }
        // Pollers restart only when the screen/owner pair changes. Repeated calls for the same
        // pair keep the running pollers, while messages and idleLoader above are still rebound
        // every time.
        val auxKey = "$screenId:$ownerId"
        if (auxKey == boundAuxKey) {
            return
        }
        boundAuxKey = auxKey

        messages.stop()
        idleLoader.stop()
        messages.start(viewModelScope) { PollIntervals.messagePollMs(isRealtimeOk()) }
        idleLoader.start(viewModelScope) { PollIntervals.dashboardIdleMs(isRealtimeOk()) }
    }

    private fun isRealtimeOk(): Boolean = realtime?.isConnected() == true

    private var lastRealtimeOk: Boolean? = null
    private var realtimeModeJob: Job? = null

    private fun restartAdaptivePollers() {
        // Does nothing until bindAuxServices has started pollers for a paired screen.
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
        // Cancels any earlier watch so only one loop compares realtime state.
        realtimeModeJob?.cancel()
        // Seeded with the current state so the first tick after a restart does not count as a
        // change.
        lastRealtimeOk = isRealtimeOk()
        realtimeModeJob = viewModelScope.launch {
            while (isActive) {
                delay(5_000L)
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

    private suspend fun boot(cfg: PlayerConfig) {
        // Before touch onboarding finishes, only sync and api are set up. Registration waits for
        // bootAfterOnboarding.
        if (AppVariant.isTouch() && !settings.touchOnboardingDone.first()) {
            sync.bind(cfg)
            api = SupabaseApi(cfg.supabaseUrl, cfg.supabaseKey)
            _phase.value = AppPhase.ONBOARDING
            return
        }
        val deviceId = settings.ensureDeviceId { generateDeviceId() }
        val bootKey = "${cfg.supabaseUrl}|${cfg.supabaseKey}|$deviceId"
        // The same URL, key and device with a screen already loaded is a repeat boot and is
        // skipped. Changing any of the three runs the full boot again.
        if (bootedKey == bootKey && sync.state.value.screen != null) {
            return
        }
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

        // A blank owner means the screen still needs pairing.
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
            // Without a config the onboarding choices are still saved, but nothing boots.
            val cfg = config ?: return@launch
            bootAfterOnboarding(cfg)
        }
    }

    private suspend fun bootAfterOnboarding(cfg: PlayerConfig) {
        // Cleared so a later boot() with the same config is not skipped as already done.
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

}
