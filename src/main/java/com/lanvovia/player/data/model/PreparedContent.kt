package com.lanvovia.player.data.model

/**
 * An item prepared by a renderer: its mode, the URI to show (the cached file's, else the remote
 * URL), 1-based PDF page and duration.
 */
data class PreparedContent(
    val item: PlaybackItem,
    val mode: RenderMode,
    val cachedUri: String? = null,
    val pdfPageIndex: Int = 1,
    val durationMs: Long,
)
