package com.lanvovia.player.data.model

/** A playlist item ready to play, with its creation and, once cached, its local file. */
data class PlaybackItem(
    val row: PlaylistItemRow,
    val creation: CreationDoc? = null,
    val kind: AssetKind,
    val localFilePath: String? = null,
)
