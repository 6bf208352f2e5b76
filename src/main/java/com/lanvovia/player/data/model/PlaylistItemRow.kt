package com.lanvovia.player.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One item of a playlist: either a creation or an asset, embedded under the key "asset".
 * A missing duration means 10 s.
 */
@Serializable
data class PlaylistItemRow(
    val id: String,
    @SerialName("playlist_id") val playlistId: String,
    val position: Int = 0,
    @SerialName("creation_id") val creationId: String? = null,
    val asset: MediaAsset? = null,
    @SerialName("duration_seconds") val durationSeconds: Int = 10,
    val muted: Boolean = false,
    @SerialName("pdf_page") val pdfPage: Int? = null,
)
