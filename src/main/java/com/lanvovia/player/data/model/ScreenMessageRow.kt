package com.lanvovia.player.data.model

import kotlinx.serialization.Serializable

/**
 * One admin message sent to the screen; only id (to mark it read) and body are read.
 */
@Serializable
data class ScreenMessageRow(
    val id: String,
    val body: String,
)
