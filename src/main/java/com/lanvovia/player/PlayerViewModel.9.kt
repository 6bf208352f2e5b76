package com.lanvovia.player

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.lanvovia.player.data.SettingsStore
import com.lanvovia.player.data.SupabaseApi
import com.lanvovia.player.util.DiagnosticLog
import com.lanvovia.player.util.TvPowerController
import com.lanvovia.player.util.TvStateReport
import com.lanvovia.player.util.generateDeviceId

class PlayerViewModel(application: Application) : AndroidViewModel(application) {
    val settings = SettingsStore(application)
    val tvPower = TvPowerController(application)
    private var api: SupabaseApi? = null

    suspend fun queryAndReportTvState() {
        val resolvedId = settings.ensureDeviceId { generateDeviceId() }
        if (!com.lanvovia.player.AppVariant.isTv()) {
            // Other app variants send an error report instead of touching the TV. While api is
            // null, nothing is sent at all.
            api?.reportTvState(resolvedId, TvStateReport(error = "Consulta de estado solo en app TV"))
            return
        }
        reloadScreenAndSyncTvPower()
        // A failed query becomes a report carrying the exception message, or "error" when it has
        // none, so the failure is reported rather than thrown.
        val report = tvPower.queryState().fold(
            onSuccess = { it },
            onFailure = { TvStateReport(error = it.message ?: "error") },
        )
        // A known power state is sent without the query error; the log keeps the original report.
        val toReport = if (report.error != null && !report.powerState.isNullOrBlank() && report.powerState != "desconocido") {
            report.copy(error = null)
        } else {
            report
        }
        api?.reportTvState(resolvedId, toReport)
        DiagnosticLog.i("vm", "tv_query_state reported power=${report.powerState} input=${report.inputLabel} err=${report.error}")
    }

    suspend fun setTvInputAndReport(frame: String) {
        if (!com.lanvovia.player.AppVariant.isTv()) return
        // A frame without tv_input_id is ignored, with no TV call and no report.
        val inputId = extractBroadcastStringField(frame, "tv_input_id") ?: return
        reloadScreenAndSyncTvPower()
        tvPower.setInput(inputId).onFailure {
            DiagnosticLog.w("vm", "tv_set_input failed", it)
        }
        // A failed input change is only logged. The state is still queried and reported either
        // way.
        queryAndReportTvState()
    }

    suspend fun setTvVolumeAndReport(frame: String) {
        if (!com.lanvovia.player.AppVariant.isTv()) return
        val volume = extractBroadcastIntField(frame, "tv_volume") ?: return
        reloadScreenAndSyncTvPower()
        tvPower.setVolume(volume).onFailure {
            DiagnosticLog.w("vm", "tv_set_volume failed", it)
        }
        // As with input, a failed volume change still leads to a fresh state report.
        queryAndReportTvState()
    }

}
