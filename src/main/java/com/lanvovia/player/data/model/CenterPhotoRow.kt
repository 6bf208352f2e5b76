/*
 * Holds one serializable media row read from snake_case keys; only id and source_url are required,
 * and missing keys become null or kind "image".
 */
package com.lanvovia.player.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CenterPhotoRow(
    val id: String,
    val caption: String? = null,
    @SerialName("source_url") val sourceUrl: String,
    @SerialName("storage_path") val storagePath: String? = null,
    val kind: String = "image",
    @SerialName("duration_seconds") val durationSeconds: Int? = null,
)
