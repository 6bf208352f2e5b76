package com.lanvovia.player.sync

import com.lanvovia.player.data.model.AlertRow
import com.lanvovia.player.data.model.PlaybackItem
import com.lanvovia.player.data.model.PlaylistLiteRow
import com.lanvovia.player.data.model.ScreenRow

/**
 * What SyncManager knows of the screen and its content. progress is (done, total) of the running
 * media downloads; downloading is true while the items wait for theirs before they are published.
 */
data class PlayerSnapshot(
    val screen: ScreenRow? = null,
    val pairingCode: String? = null,
    val alerts: List<AlertRow> = emptyList(),
    val items: List<PlaybackItem> = emptyList(),
    val defaultPlaylistIds: List<String> = emptyList(),
    val activePlaylistIds: List<String> = emptyList(),
    val manualPlaylistId: String? = null,
    val playlistMeta: Map<String, PlaylistLiteRow> = emptyMap(),
    val loading: Boolean = false,
    val downloading: Boolean = false,
    val progress: Pair<Int, Int> = 0 to 0,
    val error: String? = null,
)
