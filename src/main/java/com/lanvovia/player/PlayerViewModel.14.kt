package com.lanvovia.player

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.lanvovia.player.cache.CacheManager
import com.lanvovia.player.data.PlayerConfig
import com.lanvovia.player.data.SettingsStore
import com.lanvovia.player.data.SupabaseApi
import com.lanvovia.player.playback.PlaylistEngine
import com.lanvovia.player.sync.PollIntervals
import com.lanvovia.player.sync.SyncManager
import com.lanvovia.player.util.AppUpdateHelper
import com.lanvovia.player.util.DiagnosticLog
import com.lanvovia.player.util.generateDeviceId
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

class PlayerViewModel(application: Application) : AndroidViewModel(application) {

    private var api: SupabaseApi? = null
    var config: PlayerConfig? = null
        private set

    private lateinit var settings: SettingsStore
    private lateinit var cache: CacheManager
    lateinit var sync: SyncManager
        private set
    lateinit var engine: PlaylistEngine
        private set

    lateinit var autoUpdateEnabled: StateFlow<Boolean>
        private set
    private val updateInProgress = AtomicBoolean(false)

    private suspend fun maybeApplyPendingUpdate() {
        val screen = sync.state.value.screen ?: return
        if (!screen.pendingAppUpdate) return
        handleRemoteAppUpdate(clearPendingOnSuccess = true)
    }

    /**
     * Descarga la APK desde el servidor y lanza el instalador.
     * Evita doble descarga en paralelo.
     */
    suspend fun handleRemoteAppUpdate(clearPendingOnSuccess: Boolean = true) {
        // Only one update runs at a time; a concurrent call returns at once, and the finally block
        // clears the flag on every exit, including the early returns.
        if (!updateInProgress.compareAndSet(false, true)) return
        try {
            val ctx = getApplication<Application>()
            // A blank or missing apiBase ends the update without downloading.
            val base = config?.apiBase?.trim()?.takeIf { it.isNotEmpty() } ?: return
            val deviceId = settings.ensureDeviceId { generateDeviceId() }
            val auto = settings.autoUpdateEnabled.first()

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
            // This return leaves handleRemoteAppUpdate itself, not just the lambda, so a failed
            // download skips installation.
            downloaded.onFailure {
                DiagnosticLog.e("vm", "remote update failed", it)
                return
            }

            val apk = downloaded.getOrThrow()
            DiagnosticLog.i("vm", "remote update: installing ${apk.length()} bytes")
            // Installs silently only when auto-update is on and install permission still holds
            // after the download; otherwise the user is asked to confirm.
            val silent = auto && AppUpdateHelper.canRequestPackageInstalls(ctx)
            if (!silent) {
                requestBringToFront(
                    "Actualización Visora",
                    "Confirma la instalación en la pantalla",
                )
            }
            val handedToInstaller = AppUpdateHelper.installApkAwait(ctx, apk, silent)
            // The pending flag is cleared only once the installer accepted the APK, so a failed
            // attempt stays pending for maybeApplyPendingUpdate to retry.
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
    suspend fun handleClearCache(screenId: String?, deviceId: String?) {
        DiagnosticLog.i("vm", "clear_cache command received")
        // The cache is emptied and playback paused before the resync, which then refills it.
        cache.clearAll()
        engine.pauseForDashboard()
        // A failed resync is logged, not rethrown.
        runCatching {
            sync.syncAll(screenId, deviceId, true)
        }.onFailure { e ->
            DiagnosticLog.w("vm", "clear_cache resync failed", e)
        }
    }

    private fun alertPollIntervalMs(): Long = PollIntervals.alertPollMs(isRealtimeOk())
    private fun playlistPollIntervalMs(): Long = PollIntervals.playlistPollMs(isRealtimeOk())

    suspend fun runBackupSync(screenId: String, deviceId: String) {
        // With realtime working a light sync is enough; without it, everything is fetched.
        if (isRealtimeOk()) {
            sync.syncLight(screenId, deviceId)
        } else {
            sync.syncAll(screenId, deviceId)
        }
    }
}
