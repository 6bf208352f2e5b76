package com.lanvovia.player

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanvovia.player.data.SettingsStore
import com.lanvovia.player.data.TouchWakeMode
import com.lanvovia.player.playback.PlaylistEngine
import com.lanvovia.player.sync.IdleDashboardLoader
import com.lanvovia.player.sync.SyncManager
import com.lanvovia.player.util.DiagnosticLog
import com.lanvovia.player.util.PdiShowHelper
import com.lanvovia.player.util.TouchBringToFront
import com.lanvovia.player.util.generateDeviceId
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class PlayerViewModel(app: Application) : AndroidViewModel(app) {
    internal val settings = SettingsStore(app)
    internal val sync = SyncManager()
    internal val engine = PlaylistEngine()
    internal val idleLoader = IdleDashboardLoader()

    /** Emitted when the player surface needs to come to the front. */
    private val _bringToFront = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /** When true, playback never takes over. */
    private val _forceIdleDashboard = MutableStateFlow(false)

    /** Whether the hidden config overlay is open. */
    private val _hiddenConfigOpen = MutableStateFlow(false)

    /**
     * AUTO is only the placeholder until the stored value arrives.
     */
    val touchWakeMode: StateFlow<TouchWakeMode> = settings.touchWakeMode
        .stateIn(viewModelScope, SharingStarted.Eagerly, TouchWakeMode.AUTO)

    /** Touch variant signage mode setting. */
    val touchSignageMode: StateFlow<Boolean> = settings.touchSignageMode
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    internal fun requestBringToFront(title: String, body: String) {
        // The PDI variant shows its own payload and returns, so it never emits on the
        // bring-to-front flow.
        if (AppVariant.isPdi()) {
            PdiShowHelper.show(
                getApplication(),
                PdiShowHelper.Payload(title = title, body = body),
            )
            return
        }
        // tryEmit never suspends; with one spare slot and no collector subscribed, the signal is
        // dropped rather than queued.
        _bringToFront.tryEmit(Unit)
        if (AppVariant.isTouch()) {
            val ctx = getApplication<Application>()
            viewModelScope.launch {
                // This reads the stored mode directly, because the touchWakeMode StateFlow reports
                // AUTO until settings first emit.
                val mode = settings.touchWakeMode.first()
                TouchBringToFront.request(ctx, title, body, mode)
            }
        }
    }

    fun setTouchWakeMode(mode: TouchWakeMode) {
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
        // A forced idle dashboard overrides any active playlist or playback state.
        if (_forceIdleDashboard.value) return false
        val snap = sync.state.value
        // With no active playlist ids, this returns false even if the engine still holds items.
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
        // Without a known screen nothing runs, and no device id is created.
        val screen = sync.state.value.screen ?: return
        val deviceId = settings.ensureDeviceId { generateDeviceId() }
        // Any failure here propagates and skips the idle, sync and alert refresh steps, unlike
        // refreshTvPowerConfig.
        reloadScreenAndSyncTvPower()
        idleLoader.refresh()
        sync.syncAll(screen.id, deviceId)
        refreshAlertsFast(screen.id)
    }

    /** Recarga la configuración de encendido del TV; los fallos solo se registran. */
    suspend fun refreshTvPowerConfig() {
        // Errors are logged, not rethrown, so callers always continue.
        runCatching { reloadScreenAndSyncTvPower() }.onFailure {
            DiagnosticLog.w("vm", "refreshTvPowerConfig failed", it)
        }
    }

    fun setTvWatchdogEnabled(enabled: Boolean) {
        viewModelScope.launch { settings.setTvWatchdogEnabled(enabled) }
    }

}
