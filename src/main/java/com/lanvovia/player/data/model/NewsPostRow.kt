package com.lanvovia.player.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A published news post of the owner; image_url may be relative to apiBase. */
@Serializable
data class NewsPostRow(
    val title: String,
    val body: String = "",
    @SerialName("image_url") val imageUrl: String? = null,
    val pinned: Boolean = false,
)
