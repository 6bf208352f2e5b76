/*
 * Checks that a network TV brand is set and that the effective IP parses, picks the host to use,
 * then runs the brand's pairing call on TvPowerController and turns its result into a Spanish
 * status message for the panel. Only LG and Samsung get a pairing call; any other brand value
 * returns the unsupported message. The Samsung token is the only state this code writes.
 */
package com.lanvovia.player.ui

import androidx.compose.runtime.MutableState
import com.lanvovia.player.data.SettingsStore
import com.lanvovia.player.data.TvBrand
import com.lanvovia.player.util.LgIpControlClient
import com.lanvovia.player.util.SamsungTvClient
import com.lanvovia.player.util.TvIpUtil
import com.lanvovia.player.util.TvPowerController

suspend fun pairTvFromPanel(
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
    if (!networkBrand) return "Configura marca LG/Samsung en el panel y pulsa Sincronizar"
    // The check runs on effectiveIp even when the host later comes from the draft or stored value,
    // so a valid draft alone does not get past an invalid effective IP.
    if (TvIpUtil.normalizeHost(effectiveIp) == null) return "Indica una IP válida (ej. 10.0.0.43)"
    // Fall back to the effective IP when no address can be resolved from the draft or stored value
    val host = resolveIpForAction(settings, tvIpDraft, tvIpStored) ?: effectiveIp
    return when (tvBrand.readTvBrand()) {
        // The keycode goes to pairLgIpControl as read, blank or not; Ok maps to a message that
        // reports the code as saved.
        TvBrand.LG -> when (val r = tvPower.pairLgIpControl(host, lgIpKeycode.readLgIpKeycode())) {
            LgIpControlClient.ConnectResult.Ok -> "IP Control OK · código guardado"
            is LgIpControlClient.ConnectResult.Failed -> "Error: ${r.message}"
        }
        TvBrand.SAMSUNG -> when (val r = tvPower.pairSamsung(host)) {
            is SamsungTvClient.ConnectResult.Paired -> {
                // A blank token is not written, so an earlier stored token survives a pairing that
                // returns none.
                if (r.token.isNotBlank()) samsungToken.value = r.token
                "Emparejado OK"
            }
            // Nothing is stored on this branch; the user has to accept on the TV and run pairing
            // again.
            SamsungTvClient.ConnectResult.PromptRequired -> "Debería salir un aviso en la TV. Acéptalo y pulsa Emparejar otra vez"
            is SamsungTvClient.ConnectResult.Failed -> "Error: ${r.message}"
        }
        else -> "Marca no soportada"
    }
}
