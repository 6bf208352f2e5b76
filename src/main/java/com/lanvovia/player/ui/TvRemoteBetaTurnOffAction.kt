package com.lanvovia.player.ui

import androidx.compose.runtime.MutableState

import com.lanvovia.player.data.SettingsStore
import com.lanvovia.player.util.TvIpUtil

/** Valida la IP, la resuelve y ejecuta la acción de apagado de la TV externa. */
internal suspend fun tvRemoteBetaTurnOffAction(
    effectiveIp: String,
    tvIpDraft: MutableState<String>,
    tvIpStored: MutableState<String>,
    settings: SettingsStore,
    onTurnOffExternalTv: suspend () -> String,
): String {
    // Checked first so an invalid IP never reaches the resolver or the TV call.
    if (TvIpUtil.normalizeHost(effectiveIp) == null) return "Indica una IP válida"
    resolveIpForAction(settings, tvIpDraft, tvIpStored)
    return onTurnOffExternalTv()
}
