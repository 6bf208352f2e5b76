package com.lanvovia.player.util

import kotlinx.serialization.Serializable

/** One input the TV offers: the id sent to switch to it and the label shown. */
@Serializable
data class TvInputOption(
    val id: String,
    val label: String,
)
