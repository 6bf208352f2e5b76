package com.lanvovia.player.playback

import com.lanvovia.player.data.model.AssetKind
import com.lanvovia.player.data.model.PlaybackItem
import com.lanvovia.player.data.model.PreparedContent
import com.lanvovia.player.data.model.RenderMode

/** The renderers of every item kind; an item none of them takes is skipped after one second. */
class ContentRendererRegistry {
    private val renderers: List<ContentRenderer> = listOf(
        PdfImageRenderer(),
        UriRenderer(RenderMode.NATIVE_IMAGE, AssetKind.IMAGE),
        UriRenderer(RenderMode.NATIVE_VIDEO, AssetKind.VIDEO, AssetKind.AUDIO),
        UriRenderer(RenderMode.WEB_FALLBACK, AssetKind.WEB),
        CreationRenderer(),
    )

    suspend fun prepare(item: PlaybackItem, apiBase: String): PreparedContent =
        renderers.firstNotNullOfOrNull { it.prepare(item, apiBase) }
            ?: PreparedContent(item, RenderMode.SKIP, durationMs = 1000)
}
