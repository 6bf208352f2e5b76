package com.lanvovia.player

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanvovia.player.data.SupabaseApi
import com.lanvovia.player.data.model.AlertRow
import com.lanvovia.player.domain.TvPowerScheduleRunner
import com.lanvovia.player.sync.IdleDashboardLoader
import com.lanvovia.player.sync.MessageManager
import com.lanvovia.player.sync.RealtimeSync
import com.lanvovia.player.sync.SyncManager
import com.lanvovia.player.util.SignageWatchdog
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class PlayerViewModel(application: Application) : AndroidViewModel(application) {

    private var alertPollJob: Job? = null
    private var api: SupabaseApi? = null
    private var backupSyncJob: Job? = null
    private var contentReminderJob: Job? = null
    private var heartbeatJob: Job? = null
    private var pairingPollJob: Job? = null
    private var playlistPollJob: Job? = null
    private var realtime: RealtimeSync? = null
    private var realtimeModeJob: Job? = null
    private var tvPowerEnsureJob: Job? = null
    private var wakeTvBurstJob: Job? = null
    private val sync = SyncManager(application)
    private val messages = MessageManager(application)
    private val idleLoader = IdleDashboardLoader(application)
    private val _confirmedAlerts = MutableStateFlow<Set<String>>(emptySet())
    private val _confirmedCycles = MutableStateFlow<Set<String>>(emptySet())
    private val tvPowerScheduleRunner = TvPowerScheduleRunner(application)

    /** Marca una alerta como leída; solo se recuerda si el servidor acepta el acuse. */
    fun confirmAlertRead(alertId: String) {
        viewModelScope.launch {
            // Without a paired screen the receipt is dropped silently.
            val screenId = sync.state.value.screen?.id ?: return@launch
            // A null api counts as a failed receipt, so nothing is remembered and a later call can
            // retry.
            val ok = api?.insertAlertReadReceipt(alertId, screenId) ?: false
            if (ok) {
                // Adding to a Set means a repeated confirmation leaves the state unchanged.
                _confirmedAlerts.value = _confirmedAlerts.value + alertId
            }
        }
    }

    /** Marca un ciclo de playlist como leído. Clave compuesta playlistId:cycleNumber. */
    fun confirmPlaylistRead(playlistId: String, cycleNumber: Int) {
        viewModelScope.launch {
            val screenId = sync.state.value.screen?.id ?: return@launch
            // This key must match the playlistId:cycleNumber form that is kept in
            // _confirmedCycles.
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
        // At least one target is required. Both may be given, and both are passed through.
        if (alertId == null && playlistId == null) return false
        val kind = "reply"
        return api?.sendReplyMessage(screenId, ownerId, body, kind, alertId, playlistId) ?: false
    }

    override fun onCleared() {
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
        if (AppVariant.isTv()) {
            SignageWatchdog.stop()
        }
        super.onCleared()
    }

    companion object {
        /**
         * Una alerta está viva si está activa y el instante actual cae en su ventana, con un margen
         * de 5 minutos por desfase de reloj. Un inicio ilegible cuenta como EPOCH; un fin ilegible
         * la deja viva.
         */
        fun isLiveAlert(alert: AlertRow): Boolean {
            if (!alert.isActive) return false
            val now = Instant.now()
            // An unreadable start falls back to EPOCH, so only the end bounds the window.
            val start = runCatching { Instant.parse(alert.startsAt) }.getOrNull() ?: Instant.EPOCH
            // A missing or unparseable expiry returns true before any window check, so an active
            // alert with no readable end never expires here.
            val end = runCatching { Instant.parse(alert.expiresAt) }.getOrNull() ?: return true
            val skew = Duration.ofMinutes(5L)
            // Start is inclusive and end exclusive, each widened by the skew. With a start of
            // 10:00 and an end of 11:00, the alert is live from 09:55 up to, but not including,
            // 11:05.
            return !now.isBefore(start.minus(skew)) && now.isBefore(end.plus(skew))
        }
    }
}
