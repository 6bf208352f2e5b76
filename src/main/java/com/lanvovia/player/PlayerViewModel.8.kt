package com.lanvovia.player

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.lanvovia.player.data.PlayerConfig
import com.lanvovia.player.data.SettingsStore
import com.lanvovia.player.data.SupabaseApi
import com.lanvovia.player.data.TvBrand
import com.lanvovia.player.util.DiagnosticLog
import com.lanvovia.player.util.LgIpControlClient
import com.lanvovia.player.util.LgWebOsClient
import com.lanvovia.player.util.SamsungTvClient
import com.lanvovia.player.util.TvPowerController
import com.lanvovia.player.util.TvStateReport
import com.lanvovia.player.util.generateDeviceId

class PlayerViewModel(application: Application) : AndroidViewModel(application) {
    lateinit var config: PlayerConfig
        private set

    private var api: SupabaseApi? = null
    val settings = SettingsStore(application)
    val tvPower = TvPowerController(application)

    /**
     * Matches only unsigned integers, e.g. field "volume" in {"volume": 12} gives 12. Missing
     * fields, negatives and values above Int range give null.
     */
    private fun extractBroadcastIntField(frame: String, field: String): Int? =
        Regex("\"$field\"\\s*:\\s*(\\d+)").find(frame)?.groupValues?.getOrNull(1)?.toIntOrNull()

    /**
     * Pairs the configured TV according to its brand, reports the resulting state
     * and, when no error was reported, looks up the TV's MAC address.
     */
    suspend fun pairTvAndReport() {
        val deviceId = settings.ensureDeviceId { generateDeviceId() }
        // Non-TV builds report the error and never touch the TV.
        if (!AppVariant.isTv()) {
            api?.reportTvState(deviceId, TvStateReport(error = "Emparejamiento solo en app TV"))
            return
        }
        reloadScreenAndSyncTvPower()
        val tv = tvPower.loadConfig()
        val result = when (tv.brand) {
            TvBrand.SAMSUNG -> {
                val ip = tv.ip.trim()
                if (ip.isBlank()) {
                    TvStateReport(error = "Configura la IP de la TV")
                } else {
                    when (val pair = tvPower.pairSamsung(ip)) {
                        SamsungTvClient.ConnectResult.PromptRequired ->
                            TvStateReport(error = "samsung_pair_prompt")
                        is SamsungTvClient.ConnectResult.Failed ->
                            TvStateReport(error = pair.message)
                        is SamsungTvClient.ConnectResult.Paired -> {
                            // A blank token is not stored, but the state query below still uses
                            // it.
                            if (pair.token.isNotBlank()) {
                                settings.setSamsungTvToken(pair.token)
                            }
                            val state = tvPower.queryState(tv.copy(samsungToken = pair.token))
                            // A failed state query after a successful Samsung pairing still
                            // reports the TV as on, with the remote input options, so pairing
                            // counts as a success.
                            state.map { it.copy(error = null) }.getOrElse {
                                TvStateReport(
                                    powerState = "on",
                                    availableInputs = SamsungTvClient.remoteInputOptions(),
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
                    // Inside this when, ip names the probe result and shadows the address, so
                    // ip.message is the failure message.
                    when (val ip = tvPower.probeLgIpControl(ip, tv.lgIpKeycode)) {
                        LgIpControlClient.ConnectResult.Ok ->
                            tvPower.queryState(tv).map { it.copy(error = null) }.getOrElse { e ->
                                TvStateReport(error = e.message ?: "lg_ip_control_error")
                            }
                        is LgIpControlClient.ConnectResult.Failed ->
                            TvStateReport(error = ip.message)
                    }
                } else {
                    // A stored key is probed first. If the probe pairs, its result is final even
                    // when the state query fails. Any other probe result leaves reused null and
                    // falls through to a fresh pairing.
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
                                    // A state query failure after a fresh pairing is reported as
                                    // the prompt code, and the exception message is dropped.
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
        // MAC discovery runs only when no error was reported. It still runs if api is null and
        // nothing was sent.
        if (result.error.isNullOrBlank()) {
            discoverTvMacAndReport(true)
        }
    }
}
