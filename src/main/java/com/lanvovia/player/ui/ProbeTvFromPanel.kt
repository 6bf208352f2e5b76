/*
 * Tests the link to the configured TV without pairing. It applies the same brand and IP guards as
 * pairing, resolves the host the same way, then calls the brand's probe method and maps its result
 * to a Spanish status string. It writes no state, and the Samsung probe only reads the saved
 * token.
 */
package com.lanvovia.player.ui

import androidx.compose.runtime.MutableState
import com.lanvovia.player.data.SettingsStore
import com.lanvovia.player.data.TvBrand
import com.lanvovia.player.util.LgIpControlClient
import com.lanvovia.player.util.SamsungTvClient
import com.lanvovia.player.util.TvIpUtil
import com.lanvovia.player.util.TvPowerController

suspend fun probeTvFromPanel(
    networkBrand: Boolean,
    effectiveIp: String,
    tvPower: TvPowerController,
    settings: SettingsStore,
    tvIpDraft: MutableState<String>,
    tvIpStored: MutableState<String>,
    tvBrand: MutableState<TvBrand>,
    lgIpKeycode: MutableState<String>,
    samsungToken: MutableState<String>,
): String {
    if (!networkBrand) return "Configura marca LG/Samsung en el panel"
    if (TvIpUtil.normalizeHost(effectiveIp) == null) return "Indica una IP válida"
    // Fall back to the effective IP when no address can be resolved from the draft or stored value
    val host = resolveIpForAction(settings, tvIpDraft, tvIpStored) ?: effectiveIp
    return when (tvBrand.readTvBrand()) {
        TvBrand.LG -> {
            val key = lgIpKeycode.readLgIpKeycode()
            // This return leaves the whole function with the message, so a blank keycode is
            // rejected before any network call.
            if (key.isBlank()) return "Introduce el código IP Control (8 caracteres)"
            when (val r = tvPower.probeLgIpControl(host, key)) {
                LgIpControlClient.ConnectResult.Ok -> "IP Control OK · puerto 9761"
                is LgIpControlClient.ConnectResult.Failed -> "Error: ${r.message}"
            }
        }
        TvBrand.SAMSUNG -> {
            // The stored token goes with the probe; a PromptRequired result is shown as not paired
            // and points the user to the pair action.
            when (val r = tvPower.probeSamsung(host, samsungToken.readSamsungToken())) {
                is SamsungTvClient.ConnectResult.Paired -> "Conexión OK · emparejado"
                SamsungTvClient.ConnectResult.PromptRequired -> "Sin emparejar — pulsa Emparejar"
                is SamsungTvClient.ConnectResult.Failed -> "Error: ${r.message}"
            }
        }
        else -> "Marca no soportada"
    }
}
