package com.lanvovia.player.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A playlist as the screen sees it: in the owner's library and as the meta of an active
 * playlist (read confirmation and reply flags).
 */
@Serializable
data class PlaylistLiteRow(
    val id: String,
    val name: String? = null,
    @SerialName("requires_read_confirmation") val requiresReadConfirmation: Boolean = false,
    @SerialName("allows_reply") val allowsReply: Boolean = false,
)
