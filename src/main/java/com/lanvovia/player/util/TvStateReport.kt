package com.lanvovia.player.util

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** What the external TV reports (power, input, volume, inputs, apps), or the error met. */
@Serializable
data class TvStateReport(
    @SerialName("power_state") val powerState: String? = null,
    @SerialName("input_label") val inputLabel: String? = null,
    @SerialName("input_id") val inputId: String? = null,
    val volume: Int? = null,
    val inputs: List<TvInputOption> = emptyList(),
    @SerialName("main_app") val mainApp: String? = null,
    @SerialName("foreground_app") val foregroundApp: String? = null,
    val error: String? = null,
)
