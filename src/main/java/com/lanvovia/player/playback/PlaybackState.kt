package com.lanvovia.player.playback

import com.lanvovia.player.data.model.PlaybackItem
import com.lanvovia.player.data.model.PreparedContent

/** The engine's position: the item at index is prepared; cycleNumber counts passes from 1. */
data class PlaybackState(
    val items: List<PlaybackItem> = emptyList(),
    val index: Int = 0,
    val isIdle: Boolean = true,
    val prepared: PreparedContent? = null,
    val cycleNumber: Int = 1,
)
