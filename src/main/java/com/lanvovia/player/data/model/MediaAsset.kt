package com.lanvovia.player.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A library file or link: kind is image, video, audio, pdf, youtube, vimeo or web. A missing
 * source_url decodes as "".
 */
@Serializable
data class MediaAsset(
    val id: String,
    val name: String? = null,
    val kind: String? = null,
    @SerialName("source_url") val sourceUrl: String = "",
    @SerialName("storage_path") val storagePath: String? = null,
)
