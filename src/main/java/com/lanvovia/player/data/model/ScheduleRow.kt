package com.lanvovia.player.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A playlist schedule of the screen. A null day or date leaves that criterion open; dates are
 * "yyyy-MM-dd" and times "HH:mm[:ss]".
 */
@Serializable
data class ScheduleRow(
    val id: String,
    @SerialName("playlist_id") val playlistId: String,
    @SerialName("day_of_week") val dayOfWeek: Int? = null,
    @SerialName("start_time") val startTime: String,
    @SerialName("end_time") val endTime: String,
    @SerialName("start_date") val startDate: String? = null,
    @SerialName("end_date") val endDate: String? = null,
    val priority: Int = 0,
    @SerialName("is_active") val isActive: Boolean = true,
)
