package com.lanvovia.player.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A default playlist assigned to the screen, played in position order. */
@Serializable
data class ScreenPlaylistRow(
    @SerialName("playlist_id") val playlistId: String,
    val position: Int = 0,
)
