package com.lanvovia.player.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A weekly on/off window for the external TV. day_of_week counts 0 = Sunday … 6 = Saturday;
 * times are "HH:mm[:ss]".
 */
@Serializable
data class TvPowerScheduleRow(
    val id: String,
    @SerialName("day_of_week") val dayOfWeek: Int,
    @SerialName("start_time") val startTime: String,
    @SerialName("end_time") val endTime: String,
    @SerialName("is_active") val isActive: Boolean = true,
)
