/*
 * Queries an LG TV's state with a config built from saved settings plus the current key states,
 * and turns the result or failure into one status line.
 */
package com.lanvovia.player.ui

import androidx.compose.runtime.MutableState

import com.lanvovia.player.data.SettingsStore
import com.lanvovia.player.data.TvBrand
import com.lanvovia.player.util.TvIpUtil
import com.lanvovia.player.util.TvPowerController

/** Consulta el estado de la TV LG y lo resume en una línea de texto. */
internal suspend fun tvRemoteBetaQueryState(
    effectiveIp: String,
    tvIpDraft: MutableState<String>,
    tvIpStored: MutableState<String>,
    lgClientKey: MutableState<String>,
    lgIpKeycode: MutableState<String>,
    settings: SettingsStore,
    tvPower: TvPowerController,
): String {
    // An invalid IP returns early, before the config is loaded or any query runs.
    if (TvIpUtil.normalizeHost(effectiveIp) == null) return "Indica una IP válida"
    // Uses the raw effectiveIp when resolveIpForAction returns null.
    val host = resolveIpForAction(settings, tvIpDraft, tvIpStored) ?: effectiveIp
    val base = tvPower.loadConfig()
    // Only brand, IP and the LG keys are overridden; whitespace-only keys become empty strings.
    val cfg = base.copy(
        brand = TvBrand.LG,
        ip = host,
        lgClientKey = lgClientKey.value.ifBlank { "" },
        lgIpKeycode = lgIpKeycode.value.ifBlank { "" },
    )
    return tvPower.queryState(cfg).fold(
        onSuccess = { s ->
            buildString {
                // Missing fields are skipped: a null powerState with volume 12, no input label and
                // no inputs gives "Estado: ? · vol 12".
                append("Estado: ${s.powerState ?: "?"}")
                s.inputLabel?.takeIf { it.isNotBlank() }?.let { append(" · $it") }
                s.volume?.let { append(" · vol $it") }
                if (s.inputs.isNotEmpty()) append(" · ${s.inputs.size} entradas")
            }
        },
        onFailure = { e -> "Error: ${e.message ?: "fallo"}" },
    )
}
