package com.lanvovia.player.data

/** Pending alert or playlist to be shown to the user. */
data class PendingContentPrompt(
    val kind: PendingContentKind,
    val alertId: String? = null,
    val playlistKey: String? = null,
    val headline: String,
    val detail: String,
    val remindersPlayed: Int = 0
)
